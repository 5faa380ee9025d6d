/*
 * Ties text views to validation rules, keeps an optional button disabled while any of those views
 * is empty, and on demand checks each rule in order, stopping at the first failure. Callers
 * register models with add, call execute to attach watchers and set the button's initial state,
 * then call validate.
 */
package com.jalralor.validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextValidator {
	
	/**
	 * Receives the text view and its current text for the first model that fails in validate,
	 * after focus has moved to that view.
	 */
	public interface OnValidFailListener {
		public void onFail(TextView tv, String value);
	} 
	
	private Context context;
	
	private View button;
	
	private ArrayList<ValidationModel> validationModels;
	
	private OnValidFailListener onValidFailListener;
	
	public TextValidator(Context context) {
		init(context, null);
	}
	
	public TextValidator(Context context, View button) {
		init(context, button);
	}
	
	private void init(Context context, View button) {
		this.context = context;
		this.button = button;
		this.validationModels = new ArrayList<ValidationModel>();
	}

	public TextValidator setButton(View button) {
		this.button = button;
		return this;
	}
	
	public TextValidator add(ValidationModel validationModel) {
		this.validationModels.add(validationModel);
		return this;
	}
	
	/**
	 * Collects matches first so validationModels is not modified while it is being iterated; every
	 * model whose view equals the argument is removed.
	 */
	public void remove(TextView textView) {
		List<ValidationModel> removeList = new ArrayList<ValidationModel>();
		for (ValidationModel vm : validationModels) {
			if (vm.getTextView().equals(textView)) {
				removeList.add(vm);
			}
		}
		this.validationModels.removeAll(removeList);
	}
	
	/**
	 * Each call attaches another watcher per view; a model with a null text view returns at once,
	 * skipping the initial setEnabled.
	 */
	public TextValidator execute() {		
		for (ValidationModel vm : validationModels) {
			if (vm.getTextView() == null)
				return this;
			final ValidationModel model = vm;
			model.getTextView().addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					setEnabled();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		setEnabled();
		return this;
	}
	
	/**
	 * Leaves the button disabled if any text is empty, else enabled; for example, texts "a" then
	 * "" first enable it, then disable it and stop.
	 */
	private void setEnabled() {
		for (ValidationModel vm : validationModels) {
			if (button == null)
				break;
			if (vm.isTextEmpty()) {
				button.setEnabled(false);
				break;
			} else if (!button.isEnabled())
				button.setEnabled(true);
		}
	}
	
	/**
	 * A model without an executor or text view ends the loop, so later models are skipped; the
	 * first failure gets focus and the listener call.
	 */
	public boolean validate() {
		for (ValidationModel vm : validationModels) {
			if (vm.getValidationExecutor() == null || vm.getTextView() == null)
				break;
			if (!vm.getValidationExecutor().doValidate(context, vm.getTextView().getText().toString())) {
				vm.getTextView().requestFocus();
				if (onValidFailListener != null) {
					onValidFailListener.onFail(vm.getTextView(), vm.getTextView().getText().toString());
				}
				return false;
			}
		}
		return true;
	}
	
	public View getButton() {
		return button;
	}

	public OnValidFailListener getOnValidFailListener() {
		return onValidFailListener;
	}

	public void setOnValidFailListener(OnValidFailListener onValidFailListener) {
		this.onValidFailListener = onValidFailListener;
	}
}
