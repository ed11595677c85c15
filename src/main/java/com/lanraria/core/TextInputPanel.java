/*
 * Builds a view that switches between a button row and a text field, and checks the typed text
 * against the master password. showInputPanel and hideInputPanel swap the two parts and show or
 * hide the soft keyboard. The confirm button and the keyboard's send action both go through
 * submitInput, which reports onConfirm when the password matches and onCancel otherwise. The
 * cancel button reports onCancel directly. setListener must be called before any of these can
 * fire.
 */
package com.lanraria.core;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.R;
import com.lanraria.configuration.Configurations;

import app.fenbevio.util.PasswordVerifier;

public class TextInputPanel 
{
	private final LayoutInflater layoutInflater;
	final Configurations configurations;
	private final InputMethodManager inputMethodManager;
	private InputPanelListener listener;
	private final View rootView;
	private View regularView;
	private View inputView;
	private EditText inputField;
	private final PasswordVerifier validator;

	@Inject
	public TextInputPanel(LayoutInflater layoutInflater, Configurations configurations, InputMethodManager inputMethodManager, Activity activity, PasswordVerifier validator) 
	{
		this.layoutInflater = layoutInflater;
		this.configurations = configurations;
		this.inputMethodManager = inputMethodManager;
		this.validator = validator;
		// createView fills inputField, regularView and inputView, so they are set before any show
		// or hide call.
		this.rootView = createView();
	}

	private void submitInput()
	{
		var inputText = inputField.getText().toString();
		// The field is cleared before the check, so the typed text does not stay in it after
		// either outcome.
		inputField.setText("");
		if(!validator.checkMasterPassword(inputText))
		{
			listener.onCancel();
			return;
		}
		listener.onConfirm();
	}
	
	private View createView()
	{
		// Inflated with no parent; the caller attaches it through getRootView.
		View contents = layoutInflater.inflate(R.layout.keyboard_input_field, null);
		inputField = contents.findViewById(R.id.keyboardInput);
		Button confirmButton = contents.findViewById(R.id.buttonConfirm);
		Button cancelButton = contents.findViewById(R.id.buttonCancel);
		regularView = contents.findViewById(R.id.buttons);
		inputView = contents.findViewById(R.id.inputPanel);
		
		inputField.setOnEditorActionListener(this::onEditorAction);
		confirmButton.setOnClickListener(this::onConfirmClick);
		cancelButton.setOnClickListener(this::onCancelClick);
		
		return contents;
	}
	
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// Only the SEND action is matched. Returning false leaves the editor's default handling of
		// the action in place.
		if (actionId == EditorInfo.IME_ACTION_SEND) 
		{
        	submitInput();
		} 
		return false;
	}		
	
	private void onConfirmClick(View button) 
	{
		submitInput();
	}	
	
	private void onCancelClick(View button) 
	{
		listener.onCancel();
	}	
	
	public View getRootView() 
	{
		return rootView;
	}
	
	public void hideInputPanel() 
	{
		inputView.setVisibility(View.GONE);
		regularView.setVisibility(View.VISIBLE);
		inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
	}
	
	public void setListener(InputPanelListener listener) 
	{
		this.listener = listener;
	}
		
	public void showInputPanel()
	{
		inputView.setVisibility(View.VISIBLE);
		regularView.setVisibility(View.GONE);
		inputField.requestFocus();
		inputMethodManager.showSoftInput(inputField, 0);
	}
	
	public interface InputPanelListener
	{
		void onConfirm();
		
		void onCancel();
	}
}
