package com.telbeza.chess.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * One "option" line from the engine. Every value stays a raw string, and a field stays null when
 * the line lacks its keyword.
 */
public final class UciOption {
    public String name;
    /**
     * Possible types are:
     *
     * * <code>check</code>, a boolean which can be true or false
     * * <code>spin</code>, an integer between an inferior and superior value, defined with the "min" and "max" keywords
     * * <code>combo</code>, a text value list which is present in this string token as a list of var values
     * * <code>button</code>, when this is sent to the engine, the engine should do something, this type has neither a "default " nor a var token so there is no value.
     * * <code>string</code>
     */
    public String type;
    public String defaultValue;
    public String min, max;
    public List<String> vars = new ArrayList<>();
}
