package com.obtaro.g_tuner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog whose content and buttons come only from its argument bundle, so it can be rebuilt from
 * that bundle. The host must implement Callback, or creating the dialog or delivering a result
 * throws AssertionError.
 */
public final class AlertDialogFragment extends DialogFragment {

	/**
	 * Callback for dialog life-cycle events enabling dialogs to receive data from and send information
	 * to their host.
	 */
	interface Callback {

		/**
		 * Called after a dialog gets created, right before it shows.
		 *
		 * @param dialogId
		 * 		ID of the dialog being shown.
		 * @param args
		 * 		Dialog's argument bundle.
		 * @param dialog
		 * 		Just created dialog instance.
		 */
		void onDialogCreated(final String dialogId, final Bundle args, final Dialog dialog);

		/**
		 * Called after a dialog gets dismissed.
		 *
		 * @param dialogId
		 * 		ID of the dismissed dialog.
		 */
		void onDialogDismissed(final String dialogId);

		/**
		 * Called after one of the buttons in the dialog got pressed.
		 *
		 * @param dialogId
		 * 		ID of the dialog with the button pressed.
		 * @param args
		 * 		Dialog's argument bundle.
		 * @param result
		 * 		Which of the buttons has been pressed.
		 */
		void onDialogResult(final String dialogId, final Bundle args, final ButtonResult result);

		/**
		 * Returns a replacement layout for the dialog.
		 *
		 * @param dialogId
		 * 		ID of the dialog being constructed.
		 * @param args
		 * 		Dialog's argument bundle.
		 *
		 * @return A view to use as a layout, or null to keep the default layout.
		 */
		@Nullable
		View getContentView(final String dialogId, final Bundle args);

		/**
		 * Returns a special placeholder for custom UI contents that cannot be instantiated as a view.
		 * Custom content is not supported, so a non-null value makes the dialog creation fail.
		 *
		 * @param dialogId
		 * 		ID of the dialog being constructed.
		 * @param args
		 * 		Dialog's argument bundle.
		 *
		 * @return Placeholder for custom content, or null if no custom content needed.
		 */
		@Nullable
		Placeholder getCustomContent(final String dialogId, final Bundle args);
	}

	/**
	 * Dismiss result values.
	 */
	enum ButtonResult {

		/**
		 * Positive button pressed.
		 */
		Positive,

		/**
		 * Negative button pressed.
		 */
		Negative,

		/**
		 * Neutral button pressed.
		 */
		Neutral,

		/**
		 * No button pressed and dialog was canceled.
		 */
		Canceled,
	}

	/**
	 * Custom content placeholder.
	 */
	static final class Placeholder {

		/**
		 * Because this constructor is private, code outside this file cannot create a Placeholder,
		 * so outside hosts can only return null from getCustomContent.
		 */
		private Placeholder() {
		}
	}

	/**
	 * Holder for the dialog arguments; each field maps to one "arg:" key in the bundle.
	 */
	private static class Arguments {

		public String dialogId = null;
		public int layoutId = 0;
		public String title = null;
		public String message = null;
		public int icon = 0;
		public String positiveText = null;
		public String negativeText = null;
		public String neutralText = null;
		public boolean cancelable = true;

		/**
		 * Each lookup falls back to the field's current value, so a missing key keeps the default
		 * above; for example, cancelable stays true.
		 */
		void readFrom(final Bundle bundle) {
			dialogId = bundle.getString("arg:dialogId", dialogId);
			layoutId = bundle.getInt("arg:layoutId", layoutId);
			title = bundle.getString("arg:title", title);
			icon = bundle.getInt("arg:icon", icon);
			message = bundle.getString("arg:message", message);
			positiveText = bundle.getString("arg:positive", positiveText);
			negativeText = bundle.getString("arg:negative", negativeText);
			neutralText = bundle.getString("arg:neutral", neutralText);
			cancelable = bundle.getBoolean("arg:cancelable", cancelable);
		}

		/**
		 * Keys here must stay identical to those in readFrom, or the value is lost when the dialog
		 * is rebuilt from its bundle.
		 */
		void writeTo(final Bundle bundle) {
			bundle.putString("arg:dialogId", dialogId);
			bundle.putInt("arg:layoutId", layoutId);
			bundle.putString("arg:title", title);
			bundle.putInt("arg:icon", icon);
			bundle.putString("arg:message", message);
			bundle.putString("arg:positive", positiveText);
			bundle.putString("arg:negative", negativeText);
			bundle.putString("arg:neutral", neutralText);
			bundle.putBoolean("arg:cancelable", cancelable);
		}
	}

	/**
	 * Used to create simple alert dialogs without subclassing.
	 */
	public static class Builder {

		private final Context context;
		private Arguments arguments;
		private Bundle extras;

		/**
		 * Private; builders are obtained through builder(context, dialogId).
		 */
		private Builder(final Context context, final String dialogId) {
			this.arguments = new Arguments();
			this.extras = new Bundle();
			this.context = context;
			arguments.dialogId = dialogId;
		}

		/**
		 * Returns a new dialog created with the arguments and extras in the builder.
		 *
		 * @return A dialog instance.
		 */
		public AlertDialogFragment build() {
			final AlertDialogFragment fragment = new AlertDialogFragment();
			final Bundle args = new Bundle();
			arguments.writeTo(args);
			// Extras are added after the arguments, so an extra that reuses an "arg:" key replaces
			// that argument.
			args.putAll(extras);
			// The setArguments override below also records dialogId at this point, before any dialog exists.
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Sets the icon resource for the dialog.
		 *
		 * @param resourceId
		 * 		Icon resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setIcon(final int resourceId) {
			arguments.icon = resourceId;
			return this;
		}

		/**
		 * Sets a layout resource as content for the dialog.
		 *
		 * @param resourceId
		 * 		Layout resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setLayoutId(final int resourceId) {
			arguments.layoutId = resourceId;
			return this;
		}

		/**
		 * Sets the message text from a string resource for the dialog.
		 *
		 * @param messageResourceId
		 * 		String resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setMessage(final int messageResourceId) {
			// Resource setters resolve the text right away with the builder's context, so only the
			// resolved string goes into the bundle.
			arguments.message = context.getString(messageResourceId);
			return this;
		}

		/**
		 * Sets the message text for the dialog.
		 *
		 * @param message
		 * 		A string message text.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setMessage(final String message) {
			arguments.message = message;
			return this;
		}

		/**
		 * Sets the negative button text from a string resource.
		 *
		 * @param resourceId
		 * 		String resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setNegativeButton(final int resourceId) {
			arguments.negativeText = context.getString(resourceId);
			return this;
		}

		/**
		 * Sets the negative button text string.
		 *
		 * @param text
		 * 		String value.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setNegativeButton(final String text) {
			arguments.negativeText = text;
			return this;
		}

		/**
		 * Sets the neutral button text from a string resource.
		 *
		 * @param resourceId
		 * 		String resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setNeutralButton(final int resourceId) {
			arguments.neutralText = context.getString(resourceId);
			return this;
		}

		/**
		 * Sets the neutral button text string.
		 *
		 * @param text
		 * 		String value.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setNeutralButton(final String text) {
			arguments.neutralText = text;
			return this;
		}

		/**
		 * Sets the positive button text from a string resource.
		 *
		 * @param resourceId
		 * 		String resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setPositiveButton(final int resourceId) {
			arguments.positiveText = context.getString(resourceId);
			return this;
		}

		/**
		 * Sets the positive button text string.
		 *
		 * @param text
		 * 		String value.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setPositiveButton(final String text) {
			arguments.positiveText = text;
			return this;
		}

		/**
		 * Sets the title from a string resource for the dialog.
		 *
		 * @param resourceId
		 * 		String resource ID.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setTitle(final int resourceId) {
			arguments.title = context.getString(resourceId);
			return this;
		}

		/**
		 * Sets the title string for the dialog.
		 *
		 * @param text
		 * 		String value.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder setTitle(final String text) {
			arguments.title = text;
			return this;
		}

		/**
		 * Adds a custom string extra.
		 *
		 * @param key
		 * 		The key.
		 * @param value
		 * 		The string value.
		 *
		 * @return Reference to the builder, useful for chaining.
		 */
		public Builder putExtra(final String key, final String value) {
			extras.putString(key, value);
			return this;
		}
	}

	private String dialogId = null;
	private ButtonResult result = null;

	private void deliverResult(final ButtonResult result) {
		getCallback().onDialogResult(dialogId, getArguments(), result);
	}

	/**
	 * Finds a dialog on the fragment manager with the provided ID.
	 *
	 * @param fragmentManager
	 * 		Fragment manager.
	 * @param dialogId
	 * 		ID of the dialog to find
	 *
	 * @return Fragment instance if found, null otherwise.
	 */
	public static AlertDialogFragment findDialog(final FragmentManager fragmentManager, final String dialogId) {
		final String tag = makeTag(dialogId);
		final Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// Returns null also when the tag belongs to a fragment of another type.
		return (fragment instanceof AlertDialogFragment) ? (AlertDialogFragment) fragment : null;
	}

	private Callback getCallback() {
		// The first candidate is used when it implements Callback; the second is tried only if the
		// first does not.
		final Fragment parentFragment = getParentFragment();
		Callback callback = (parentFragment instanceof Callback ? (Callback) parentFragment : null);
		if (callback == null) {
			final FragmentActivity parentActivity = getActivity();
			callback = (parentActivity instanceof Callback ? (Callback) parentActivity : null);
		}
		if (callback == null) {
			// Neither candidate implements Callback. Every path that reaches the host needs one,
			// so this is treated as a programming error.
			throw new AssertionError("Callback not found");
		}
		return callback;
	}

	/**
	 * Checks if there's any dialog showing on the fragment manager.
	 *
	 * @param fragmentManager
	 * 		Fragment manager used to manage the fragments.
	 *
	 * @return True if there's a dialog showing, false otherwise.
	 */
	public static boolean hasDialogShowing(final FragmentManager fragmentManager) {
		// Any fragment whose tag starts with "dialog:" counts, whatever its type, because only the
		// tag prefix is checked.
		for (final Fragment fragment : fragmentManager.getFragments()) {
			final String tag = fragment.getTag();
			if (tag != null && tag.startsWith("dialog:")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a tag generated from the dialog ID.
	 *
	 * @param dialogId
	 * 		ID of the dialog.
	 *
	 * @return Tag generated based on the dialog id.
	 */
	public static String makeTag(final String dialogId) {
		// The prefix must match the one tested in hasDialogShowing. A null dialogId gives
		// "dialog:null".
		return "dialog:" + dialogId;
	}

	/**
	 * Begins building a new dialog.
	 *
	 * @param context
	 * 		Context for the builder.
	 * @param dialogId
	 * 		ID of the new dialog.
	 *
	 * @return A new builder to construct a dialog.
	 */
	public static Builder builder(final Context context, final String dialogId) {
		return new Builder(context, dialogId);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(@Nullable final Bundle state) {
		// Resolved first, so a missing host fails before any view is built.
		final Callback callback = getCallback();
		final Bundle args = getArguments();
		final Arguments arguments = new Arguments();
		arguments.readFrom(args);
		// Read again from the bundle, so the ID does not depend on setArguments having run on this instance.
		dialogId = arguments.dialogId;
		setCancelable(arguments.cancelable);
		final Activity activity = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Each optional part is applied only when it is set; a null string or a resource ID of 0
		// means absent.
		if (arguments.title != null) {
			builder.setTitle(arguments.title);
		}
		if (arguments.icon != 0) {
			builder.setIcon(arguments.icon);
		}
		if (arguments.message != null) {
			// The inflated root of contents_alert_message must be a TextView, or this cast fails.
			final TextView textView = (TextView) activity
					.getLayoutInflater().inflate(R.layout.contents_alert_message, null);
			textView.setText(arguments.message);
			builder.setView(textView);
		}
		if (arguments.layoutId != 0) {
			builder.setView(arguments.layoutId);
		}
		// The host is asked only after the message and layout arguments have been handled.
		final View contentView = callback.getContentView(dialogId, args);
		if (contentView != null) {
			builder.setView(contentView);
		}
		final Placeholder custom = callback.getCustomContent(dialogId, args);
		// Any non-null placeholder ends creation here, so onDialogCreated is never reached and no
		// buttons are attached.
		if (custom != null) {
			// Custom content is not supported.
			throw new NullPointerException();
		}
		if (arguments.positiveText != null) {
			builder.setPositiveButton(arguments.positiveText, new Dialog.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The listeners only record which button was pressed. The result is
							// delivered in onDismiss, once the dialog closes.
							result = ButtonResult.Positive;
						}
					}
			);
		}
		if (arguments.negativeText != null) {
			builder.setNegativeButton(arguments.negativeText, new Dialog.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							result = ButtonResult.Negative;
						}
					}
			);
		}
		if (arguments.neutralText != null) {
			builder.setNeutralButton(arguments.neutralText, new Dialog.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							result = ButtonResult.Neutral;
						}
					}
			);
		}
		@SuppressLint("RestrictedApi") final AlertDialog dialog = builder.create();
		// The host receives the dialog after all parts are set and before it is returned for
		// showing.
		callback.onDialogCreated(dialogId, args, dialog);
		return dialog;
	}

	/**
	 * Returns the dialog ID.
	 *
	 * @return The dialog ID.
	 */
	public String getDialogId() {
		return dialogId;
	}

	/**
	 * Shows the dialog on the fragment manager safely.
	 *
	 * @param fragmentManager
	 * 		Fragment manager.
	 *
	 * @return True if dialog was able to be shown, false otherwise.
	 */
	public boolean show(final FragmentManager fragmentManager) {
		return showSafely(fragmentManager, true);
	}

	/**
	 * Shows the dialog on the fragment manager safely.
	 *
	 * @param fragmentManager
	 * 		Fragment manager.
	 * @param checkShowing
	 * 		If true, checks if there is a dialog shown before trying to show. Will fail to show if a dialog is
	 *            already shown.
	 *
	 * @return True if dialog was able to be shown, false otherwise.
	 */
	public boolean showSafely(final FragmentManager fragmentManager, boolean checkShowing) {
		// With checkShowing set, any fragment tagged through makeTag blocks this one, including
		// one with the same ID.
		if (checkShowing && AlertDialogFragment.hasDialogShowing(fragmentManager)) {
			return false;
		}
		// The caller learns of a failed show only through the false return value.
		try {
			// The tag is built from dialogId; findDialog and hasDialogShowing depend on it.
			super.show(fragmentManager, makeTag(dialogId));
		} catch (final IllegalStateException e) {
			// Ignore failing to show the dialog.
			return false;
		}
		return true;
	}

	/**
	 * Notifies the dialog host that the dialog was just shown. Allows applications handling custom views to update
	 * according to the dialog properly.
	 */
	public void notifyShown() {
		// Repeats the onDialogCreated call for a dialog that has already been created, so the host
		// can update it once it is on screen.
		getCallback().onDialogCreated(dialogId, getArguments(), getDialog());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		// Set before super, so the onDismiss that follows a cancel reports Canceled.
		result = ButtonResult.Canceled;
		super.onCancel(dialog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Null when the dialog closed without a button press or a cancel; in that case no
		// onDialogResult is sent.
		if (result != null) {
			deliverResult(result);
		}
		// onDialogDismissed is skipped when getActivity() returns null.
		if (getActivity() != null) {
			getCallback().onDialogDismissed(dialogId);
		}
		super.onDismiss(dialog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setArguments(final Bundle args) {
		// Records the ID as soon as the arguments are attached, so show can build the tag before
		// onCreateDialog runs. A bundle without the key leaves the current ID unchanged.
		if (args != null) {
			final String dialogId = args.getString("arg:dialogId");
			if (dialogId != null) {
				this.dialogId = dialogId;
			}
		}
		super.setArguments(args);
	}
}
