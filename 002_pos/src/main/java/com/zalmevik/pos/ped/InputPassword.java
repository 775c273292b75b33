/*
 * Shows a numeric password dialog whose keys write stars into a length-capped field while the real
 * digits collect in dialogEditText. The key listeners and a TimeoutTask share this object's
 * package-visible fields and finish through endDialog, which stores a result code and posts to the
 * handler. The constructor builds the views and starts the timeout at once. showDialog must run
 * before anything can end the dialog, because it alone creates the handler that endDialog uses.
 */
package com.zalmevik.pos.ped;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class InputPassword extends Dialog {
    /**
     * Shared with the listeners and TimeoutTask. Whichever ends the dialog cancels both and nulls
     * them, so later callers skip them.
     */
    Timer timer = null;
    TimerTask timerTask = null;
    public static final int PED_FAIL = -10400;
    public static final int PED_PARAM_ERROR = -10403;
    public static final int PED_OK = 0;

    /**
     * Set by endDialog to 1 after confirm, 3 after timeout and 4 after cancel. It stays 0 until
     * then.
     */
    private int dialogResult;

    
    public int getDialogResult() {
		return dialogResult;
	}


	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}

	/**
	 * Holds the real digits in press order; the field only shows stars. It can grow past
	 * maxLength, because only the field is length-filtered.
	 */
	String dialogEditText = "";

	private Activity activity;
	private String amount = "";
	private String info = "";
	private Handler mHandler;
	EditText passwordEdit;
	Editable editable ;

	private TextView amountView;
	private TextView infoView;

	Button keyButton1;
	Button keyButton2;
	Button keyButton3;
	Button keyButton4;
	Button keyButton5;
	Button keyButton6;
	Button keyButton7;
	Button keyButton8;
	Button keyButton9;
	Button keyButton0;
	private Button deleteButton;
	private Button cancelButton;
	private Button confirmButton;


	private byte minLength;
	byte maxLength;
	private short timeoutSeconds;
	private int shuffleMode;
	boolean allowEmpty;

	public String getDialogEditText() {
		return dialogEditText;
	}


	/**
	 * Builds the whole dialog immediately, so the timeout counts from construction. A shuffleMode
	 * of 1 randomizes the key labels; any other value keeps the layout's labels.
	 */
	public InputPassword(Activity paramActivity, String Info, String Amount,byte minLength,
			byte maxLength,short timeOutSeconds/*密码输入超时*/,int shuffleMode/**密码键盘乱序*/,boolean allowEmpty) {
		super(paramActivity);
		setOwnerActivity(paramActivity);
		activity = paramActivity;
		amount = Amount;
		info = Info;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.timeoutSeconds = timeOutSeconds;
		this.shuffleMode = shuffleMode;
		this.allowEmpty = allowEmpty;
		onCreate();
	}




	public void onCreate() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MResource.getIdByName(this.activity,"layout","inputpassword"));
		passwordEdit = (EditText) findViewById(MResource.getIdByName(activity,"id","new_pay_edit"));
		editable = passwordEdit.getEditableText();
		// Caps the star count at maxLength. Extra presses still append digits to dialogEditText,
		// and the confirm key trims them.
		InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};  
		passwordEdit.setFilters(filters);  
		if (info.length() > 0) {
			infoView = (TextView) this.findViewById(MResource.getIdByName(activity,"id","new_pay_Info"));
			infoView.setText(info);
		}
		if (amount.length() > 0) {
			amountView = ((TextView) this.findViewById(MResource.getIdByName(activity,"id","new_pay_Amount")));
			amountView.setText("   " + amount + "元");
		}

		final InputPassword finalThis = InputPassword.this;
		if(finalThis.timer==null)
			finalThis.timer = new Timer();
		if(finalThis.timerTask==null)
			finalThis.timerTask = new TimeoutTask(finalThis);
		if(finalThis.timer!=null && finalThis.timerTask!=null)            
			finalThis.timer.schedule(finalThis.timerTask,finalThis.timeoutSeconds * 1000,finalThis.timeoutSeconds * 1000);
		keyButton0 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn0"));
		keyButton1 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn1"));
		keyButton2 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn2"));
		keyButton3 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn3"));
		keyButton4 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn4"));
		keyButton5 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn5"));
		keyButton6 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn6"));
		keyButton7 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn7"));
		keyButton8 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn8"));
		keyButton9 = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn9"));
		deleteButton = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn_del"));
		cancelButton = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn_cancel"));
		confirmButton = (Button) this.findViewById(MResource.getIdByName(activity,"id","new_keyboard_btn_conf"));

		// The digit listeners read labels, not button positions, so the recorded digits follow the
		// labels shown.
		if(this.shuffleMode==1){
			int[] ints = shuffledDigits();  
			finalThis.keyButton0.setText(ints[0]+"");
			finalThis.keyButton1.setText(ints[1]+"");
			finalThis.keyButton2.setText(ints[2]+"");
			finalThis.keyButton3.setText(ints[3]+"");
			finalThis.keyButton4.setText(ints[4]+"");
			finalThis.keyButton5.setText(ints[5]+"");
			finalThis.keyButton6.setText(ints[6]+"");
			finalThis.keyButton7.setText(ints[7]+"");
			finalThis.keyButton8.setText(ints[8]+"");
			finalThis.keyButton9.setText(ints[9]+"");
		}

		keyButton0.setOnClickListener(new DigitKey0Listener(this));
		keyButton1.setOnClickListener(new DigitKey1Listener(this));
		keyButton2.setOnClickListener(new DigitKey2Listener(this));
		keyButton3.setOnClickListener(new DigitKey3Listener(this));
		keyButton4.setOnClickListener(new DigitKey4Listener(this));
		keyButton5.setOnClickListener(new DigitKey5Listener(this));
		keyButton6.setOnClickListener(new DigitKey6Listener(this));
		keyButton7.setOnClickListener(new DigitKey7Listener(this));
		keyButton8.setOnClickListener(new DigitKey8Listener(this));
		keyButton9.setOnClickListener(new DigitKey9Listener(this));
		deleteButton.setOnClickListener(new DeleteKeyListener(this));
		cancelButton.setOnClickListener(new CancelKeyListener(this));
		confirmButton.setOnClickListener(new ConfirmKeyListener(this));
	}

	/**
	 * Counts the stars in the field, not dialogEditText, so the length counted never exceeds
	 * maxLength.
	 */
	public boolean PassWordLessThanMinLen() {
		if(passwordEdit.getText().toString().length() < this.minLength)
			return true;
		return false;
	}

	/**
	 * Counts dialogEditText, which can exceed the field's cap; for example, maxLength 6 with seven
	 * presses gives 7 > 6, which is true.
	 */
	public boolean PassWordMoreThanMaxLen() {
		if(dialogEditText.length() > this.maxLength){
			return true;
		}
		return false;
	}

	/**
	 * The code is stored before the message is posted, so the handler sees the final result.
	 * mHandler must already exist from showDialog.
	 */
	public void endDialog(int paramInt) {
		dismiss();
		setDialogResult(paramInt);
		Message message = mHandler.obtainMessage();
		mHandler.sendMessage(message);
	}

	/**
	 * Creates the handler that endDialog posts to, shows the dialog, then runs Looper.loop() on
	 * the calling thread. dialogResult is returned only after that loop returns or throws a
	 * RuntimeException, which is caught and logged.
	 */
	public int showDialog() {
		mHandler = new DialogHandler(this);
		super.show();
		try {  
			android.os.Looper looper = Looper.getMainLooper();  
			Looper.loop();  
		} catch (RuntimeException e) {  
			Log.d("bbbb","ccccc");
		}  
		return dialogResult;	
	}

	//生成0-9的乱序排列，0通过保留数组初始值放入
	private static int[] shuffledDigits(){  
		Random rand = new Random();  
		
		int[] ints = new int[10];  
		boolean flag = true;  
		boolean zeroAvailable = true;

		boolean flag1 = true; 
		for(int i = 0;i<10;i++){  
			flag1 = true;
			while(flag1){
				int k = rand.nextInt(10);  
				// The first 0 drawn ends the search for this slot and leaves its 0 in place. The
				// membership check below always rejects 0, because an unfilled slot still holds 0.
				if(k==0&&zeroAvailable){
					zeroAvailable=false;
					flag1 = false;
				}
				flag = true;  
				// A nonzero draw is kept only if it is not already placed, so the ten slots end as
				// a permutation of 0-9; after 3 and 7, a redraw of 7 retries.
				for(int a : ints){  
					if(k==a){  
						flag = false;  
						break;  
					}  
				}
				if(flag){  
					ints[i] = k;  
					break;  
				}  
			}
		}  
		return ints; 
	} 


}
