package com.zalmevik.pos.cardchecker;

import android.os.Bundle;

 /**
  * Callbacks through which a TripleCarder check reports at most one outcome, called on its worker
  * thread.
  */
 public interface TripleCarderListener {

     void onCardSwiped(Bundle trackData);

     void onCardPowerUp();

     void onCardActivate();

     void onTimeout();

     void onError(int error);
}
