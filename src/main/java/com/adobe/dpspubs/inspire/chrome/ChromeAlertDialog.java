/*
 * An AlertDialog builder that draws the dialog in its own styled layout when it is given a chrome
 * style descriptor at construction. In that case init inflates chrome_alert_dialog as the whole
 * dialog view. The title, message, custom-title and custom-view setters then write into that
 * layout and apply the descriptor's colors, fonts and opacity. With no descriptor each setter
 * falls back to the stock builder. show creates and shows the dialog before styling its three
 * standard buttons, because those buttons are reached only through the shown dialog.
 */
package com.adobe.dpspubs.inspire.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.utils.FontUtils;

public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView {

	/**
	 * Colors and alpha values are unboxed from the descriptor's wrapper fields, so each is checked
	 * for null before use.
	 */
	private ChromeStyleDescriptor _styleDescriptor;
	private FontUtils _fontUtils;

	private View _dialogView;
	private TextView _title, _message;
	private View _divider;
	private LinearLayout _topPanel, _contentPanel;

	public ChromeAlertDialog(Context context, ChromeStyleDescriptor ccsd,
			FontUtils fontUtils) {
		super(context);

		_styleDescriptor = ccsd;
		_fontUtils = fontUtils;
		
		init(context);
	}

	/**
	 * Builds the custom layout only when the constructor received a descriptor; otherwise every
	 * view field stays null and the setters use the stock dialog.
	 */
	private void init(Context context) {
		if (_styleDescriptor != null) {
			_dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);
			// Calls the base setView directly so the whole layout becomes the dialog's view,
			// bypassing the override below, which adds into the content panel instead.
			super.setView(_dialogView);

			if (_styleDescriptor.backgroundColor != null) {
				_dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
			}

			if (_styleDescriptor.backgroundOpacity != null) {
				// Opacity is a float alpha from 0 (transparent) to 1 (opaque).
				_dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
			}

			_title = (TextView) _dialogView.findViewById(R.id.alertTitle);
			_message = (TextView) _dialogView.findViewById(R.id.message);
			_divider = _dialogView.findViewById(R.id.titleDivider);

			_dialogView.bringToFront();
			_dialogView.setVisibility(View.VISIBLE);

			if (_styleDescriptor.secondaryColor != null) {
				_divider.setBackgroundColor(_styleDescriptor.secondaryColor);
			}

			if (_styleDescriptor.secondaryOpacity != null) {
				_divider.setAlpha(_styleDescriptor.secondaryOpacity);
			}

			_topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);
			_contentPanel = (LinearLayout) _dialogView
					.findViewById(R.id.contentPanel);
		}
	}

	@Override
	public ChromeAlertDialog setTitle(CharSequence title) {
		// Like the other overrides, this also checks _title, which init sets only when a
		// descriptor was present at construction.
		if (_styleDescriptor != null && _title != null) {
			_title.setText(title);

			if (_styleDescriptor.fontColor != null) {
				_title.setTextColor(_styleDescriptor.fontColor.intValue());
			}

			if (_styleDescriptor.backgroundColor != null) {
				_title.setBackgroundColor(_styleDescriptor.backgroundColor);
			}

			if (_styleDescriptor.backgroundOpacity != null) {
				_title.setAlpha(_styleDescriptor.backgroundOpacity);
			}
		} else {
			super.setTitle(title);
		}

		return this;
	}

	@Override
	public ChromeAlertDialog setTitle(int titleId) {
		if (_styleDescriptor != null && _title != null) {
			_title.setText(titleId);

			if (_styleDescriptor.fontColor != null) {
				_title.setTextColor(_styleDescriptor.fontColor.intValue());
			}

			if (_styleDescriptor.backgroundColor != null) {
				_title.setBackgroundColor(_styleDescriptor.backgroundColor);
			}

			if (_styleDescriptor.fontFace != null) {
				_title.setTypeface(_fontUtils
						.getFontFace(_styleDescriptor.fontFace));
			}

			if (_styleDescriptor.fontSize != null) {
				_title.setTextSize(_styleDescriptor.fontSize.intValue());
			}

		} else {
			super.setTitle(titleId);
		}

		return this;
	}

	@Override
	public ChromeAlertDialog setCustomTitle(View customTitleView) {
		// A custom title is appended to the layout's top panel rather than replacing anything
		// there.
		if (_styleDescriptor != null && _topPanel != null) {
			_topPanel.addView(customTitleView);
		} else {
			super.setCustomTitle(customTitleView);
		}

		return this;
	}

	@Override
	public ChromeAlertDialog setMessage(int messageId) {
		if (_styleDescriptor != null && _message != null) {
			_message.setText(messageId);

			if (_styleDescriptor.fontColor != null) {
				_message.setTextColor(_styleDescriptor.fontColor.intValue());
			}

			if (_styleDescriptor.backgroundColor != null) {
				_message.setBackgroundColor(_styleDescriptor.backgroundColor);
			}

			if (_styleDescriptor.backgroundOpacity != null) {
				_message.setAlpha(_styleDescriptor.backgroundOpacity);
			}

			if (_styleDescriptor.fontFace != null) {
				_message.setTypeface(_fontUtils
						.getFontFace(_styleDescriptor.fontFace));
			}

			if (_styleDescriptor.fontSize != null) {
				_message.setTextSize(_styleDescriptor.fontSize.intValue());
			}

		} else {
			super.setMessage(messageId);
		}

		return this;
	}

	@Override
	public ChromeAlertDialog setMessage(CharSequence message) {
		if (_styleDescriptor != null && _message != null) {
			_message.setText(message);

			if (_styleDescriptor.fontColor != null) {
				_message.setTextColor(_styleDescriptor.fontColor.intValue());
			}

			if (_styleDescriptor.backgroundColor != null) {
				_message.setBackgroundColor(_styleDescriptor.backgroundColor);
			}

			if (_styleDescriptor.backgroundOpacity != null) {
				_message.setAlpha(_styleDescriptor.backgroundOpacity);
			}

			if (_styleDescriptor.fontFace != null) {
				_message.setTypeface(_fontUtils
						.getFontFace(_styleDescriptor.fontFace));
			}

			if (_styleDescriptor.fontSize != null) {
				_message.setTextSize(_styleDescriptor.fontSize.intValue());
			}
		} else {
			super.setMessage(message);
		}

		return this;
	}

	@Override
	public ChromeAlertDialog setView(View customView) {
		if (_styleDescriptor != null && _contentPanel != null
				&& _dialogView != null) {
			// The custom view goes into the content panel and the layout's scroll view is hidden,
			// so the view takes its place.
			_contentPanel.addView(customView);

			ScrollView scrollView = (ScrollView) _dialogView
					.findViewById(R.id.scrollView);
			scrollView.setVisibility(View.GONE);
		} else {
			super.setView(customView);
		}

		return this;
	}

	@Override
	public AlertDialog show() {
		// Builds a new dialog on every call, so later builder changes affect only later shows.
		final AlertDialog dialog = this.create();

		dialog.show();

		// Button styling must come after dialog.show(), since the buttons are reached through the
		// dialog only once it is shown.
		if (_styleDescriptor != null) {
			Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

			customizeButton(negativeButton);
			customizeButton(positiveButton);
			customizeButton(neutralButton);
		}

		return dialog;
	}

	private void customizeButton(Button button) {
		// A null button, or a descriptor cleared through setCustomStyle, leaves the button
		// unstyled.
		if (button != null && _styleDescriptor != null) {
			if (_styleDescriptor.primaryColor != null) {
				button.setBackgroundColor(_styleDescriptor.primaryColor);
			}

			if (_styleDescriptor.fontColorHighlighted != null) {
				button.setTextColor(_styleDescriptor.fontColorHighlighted.intValue());
			}

			if (_styleDescriptor.backgroundColor != null) {
				// Colors the root view of the button's window, so the same background is set once
				// per button.
				button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
			}

			if (_styleDescriptor.primaryOpacity != null) {
				button.setAlpha(_styleDescriptor.primaryOpacity);
			}

			if (_styleDescriptor.fontFace != null) {
				button.setTypeface(_fontUtils
						.getFontFace(_styleDescriptor.fontFace));
			}

			if (_styleDescriptor.fontSize != null) {
				button.setTextSize(_styleDescriptor.fontSize.intValue());
			}
		}
	}

	@Override
	public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
		// Changes only what later setters and show use; init does not run again, so the custom
		// layout exists only if a descriptor was present at construction.
		_styleDescriptor = ccsd;
		_fontUtils = fontUtils;
	}
}
