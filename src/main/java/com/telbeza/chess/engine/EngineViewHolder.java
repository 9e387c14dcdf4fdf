/*
 * Holds the views of one engine card and routes taps to the listener. A card tap reports the
 * card's EngineInfo, and the options button asks for engine options.
 */
package com.telbeza.chess.engine;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbeza.chess.R;

public final class EngineViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {
  /**
   * When set, card taps are ignored, but the options button still works.
   */
  boolean clickDisabled = false;
  TextView nameText;
  TextView secondaryText1;
  TextView secondaryText2;
  Button optionsButton;
  CardView background;
  /**
   * Set by whatever binds the card. A tap passes whatever is set at that moment, which is null
   * until it is assigned.
   */
  EngineInfo engine;
  EngineActionListener listener;

  public interface EngineActionListener {
    void onEngineClick(EngineInfo engine);
    void onOptionsClick();
  }

  public EngineViewHolder(View view, final EngineActionListener listener) {
    super(view);
    this.listener = listener;

    background = (CardView) view.findViewById(R.id.Background);
    nameText = (TextView) view.findViewById(R.id.Name);
    secondaryText1 = (TextView) view.findViewById(R.id.SecondaryText1);
    secondaryText2 = (TextView) view.findViewById(R.id.SecondaryText2);
    optionsButton = (Button) view.findViewById(R.id.UciOptionsButton);
    optionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EngineViewHolder.this.listener.onOptionsClick();
      }
    });

    background.setOnClickListener(this);
  }

  @Override
  public final void onClick(View view) {
    if(!clickDisabled)
      listener.onEngineClick(engine);
  }
}
