/*
 * Wraps a single inflated EditText and chooses its input behaviour from a type string and an
 * optional form marker passed at construction. Every constructor calls init once. init checks the
 * cases in a fixed order (email, password, number, multi-line form text, then plain text) and
 * applies only the first that matches. Callers reach the inner field through getMyEditText.
 */
package com.dorravio.mobile.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorravio.mobile.R;

public class TextBox extends LinearLayout{
	private EditText myEditText;
	private TextWatcher textWatcher;
	private Context context;
	/**
	 * Compared without regard to case against "email", "password" and "number".
	 */
	private String type;
	/**
	 * Any non-null value makes the field multi-line, unless type names one of the earlier cases,
	 * and keeps the watcher from being attached; its content is never read.
	 */
	private String form;

	public TextBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public TextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public TextBox(Context context, String type, TextWatcher textWatcher) {
		super(context);
		this.context = context;
		this.type = type;
		this.textWatcher = textWatcher;
		init();
	}
	
	public TextBox(Context context, String type, String form) {
		super(context);
		this.context = context;
		this.type = type;
		this.form = form;
		init();
	}

	public void init() {
		  LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
		    Context.LAYOUT_INFLATER_SERVICE);
		  layoutInflater.inflate(R.layout.textbox, this, true);
		  
		  myEditText = (EditText) findViewById(R.id.textbox);
		  // A given watcher is attached only when form is null. A "number" box removes it again below,
		  // so number fields never notify it.
		  if(form == null && textWatcher != null)
			  myEditText.addTextChangedListener(textWatcher);
		  
		  // type is null with the XML and context-only constructors; it then matches none of the names.
		  if("email".equalsIgnoreCase(type)){
			  myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		  }else if("password".equalsIgnoreCase(type)){
			  myEditText.setTransformationMethod( PasswordTransformationMethod.getInstance());
		  }else if("number".equalsIgnoreCase(type)){
			  if(textWatcher != null)
				  myEditText.removeTextChangedListener(textWatcher);
			  myEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		  }else if(form != null){
			  myEditText.setSingleLine(false);
			  myEditText.setLines(3);
			  myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			  
			  myEditText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
			  myEditText.setVerticalScrollBarEnabled(true);
			  myEditText.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			  myEditText.setGravity(Gravity.TOP | Gravity.LEFT);
			  myEditText.setHorizontallyScrolling(false);
			  // 50 dp converted to pixels for the screen density, which is 100 px at density 2.0.
			  myEditText.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
			  
		  }else{
			  myEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		  }
	}
	
	@Override
	protected void onFinishInflate() {
	  super.onFinishInflate();
	}
	
	/**
	 * The argument is a color resource id, resolved through ContextCompat and applied to the inner
	 * field, not to this layout.
	 */
	@Override
	public void setBackgroundColor(int color) {
	  myEditText.setBackgroundColor(ContextCompat.getColor(context, color));
	}
	
	/**
	 * Stops the field from taking focus, so taps cannot start editing, and swaps in another
	 * background; nothing here turns editing back on.
	 */
	public void disableView(){
		myEditText.setFocusable(false);
		myEditText.setFocusableInTouchMode(false);
		myEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.editdeselector));
	}

    public EditText getMyEditText() {
  		return myEditText;
  	}

 }
