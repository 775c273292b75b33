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
    Log.d(this.emvProc.TAG, "EmvProc:msg.what=" + msg.what);
    switch (msg.what) {
    case 0:
      EmvProc.access$100(this.emvProc);
      break;
    case 1:
      EmvProc.access$200(this.emvProc); break;
    case 3:
      EmvProc.access$400(this.emvProc);
      break;
    case 4:
      EmvProc.access$500(this.emvProc);
      break;
    case 5:
      EmvProc.access$600(this.emvProc);
      break;
    case 6:
      EmvProc.access$700(this.emvProc);
      break;
    case 9:
      EmvProc.access$1000(this.emvProc);
      break;
    case 25:
      EmvProc.access$1600(this.emvProc);
      break;
    case 2:
      EmvProc.access$300(this.emvProc, msg);
      break;
    case 7:
      EmvProc.access$800(this.emvProc, msg);
      break;
    case 8:
      EmvProc.access$900(this.emvProc, msg);
      break;
    case 10:
      EmvProc.access$1100(this.emvProc, msg);
      break;
    case 21:
      EmvProc.access$1200(this.emvProc, msg);
      break;
    case 22:
      EmvProc.access$1300(this.emvProc, msg);
      break;
    case 23:
      EmvProc.access$1400(this.emvProc, msg);
      break;
    case 24:
      EmvProc.access$1500(this.emvProc, msg);
      break;
    case 26:
      EmvProc.access$1700(this.emvProc);
      break;
    case 31:
      EmvProc.access$1800(this.emvProc);
      break;
    case 32:
      EmvProc.access$1900(this.emvProc);
      break;
    }
  }
}
