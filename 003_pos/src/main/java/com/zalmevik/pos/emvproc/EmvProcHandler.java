/*
 * Runs EmvProc steps on the Looper given at construction, picking the step from msg.what. Because
 * a Handler processes its messages one at a time on that Looper's thread, posting codes here
 * orders the steps and keeps them off the sender's thread. Steps that need data from the sender
 * receive the Message itself.
 */
package com.zalmevik.pos.emvproc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class EmvProcHandler extends Handler
{
  private EmvProc emvProc;

  EmvProcHandler(EmvProc paramEmvProc, Looper paramLooper)
  {
    super(paramLooper);
    this.emvProc = paramEmvProc;
  }

  public final void handleMessage(Message msg)
  {
    // Every message is logged under EmvProc's TAG before dispatch, even codes that match no case.
    Log.d(this.emvProc.TAG, "EmvProc:msg.what=" + msg.what);
    // Codes with no case here, such as 11 to 20 and 27 to 30, fall through the switch and do
    // nothing.
    switch (msg.what) {
    case 0:
      this.emvProc.initEmvData();
      break;
    case 1:
      this.emvProc.createList(); break;
    case 3:
      this.emvProc.getProcOption();
      break;
    case 4:
      this.emvProc.readApp();
      break;
    case 5:
      this.emvProc.offlineDataAuth();
      break;
    case 6:
      this.emvProc.processRestrict();
      break;
    case 9:
      this.emvProc.actionAnalysis();
      break;
    case 25:
      this.emvProc.clss_readApp();
      break;
    // Cases 2, 7, 8, 10 and 21 to 24 hand msg to their step so it can read the message's fields.
    // The other steps take no argument.
    case 2:
      this.emvProc.finalSelect(msg);
      break;
    case 7:
      this.emvProc.cardholderVerify(msg);
      break;
    case 8:
      this.emvProc.riskManage(msg);
      break;
    case 10:
      this.emvProc.onlineFollow(msg);
      break;
    case 21:
      this.emvProc.clss_preProcess(msg);
      break;
    case 22:
      this.emvProc.clss_createAppList(msg);
      break;
    case 23:
      this.emvProc.clss_finalSelect(msg);
      break;
    case 24:
      this.emvProc.clss_getProcOption(msg);
      break;
    case 26:
      this.emvProc.clss_offlineDataAuth();
      break;
    case 31:
      this.emvProc.readTransLog();
      break;
    case 32:
      this.emvProc.readECBalance();
      break;
    }
  }
}
