/*
 * Hosts the purchase screen. onCreate creates the purchase manager and registers a listener that
 * turns purchase errors and still-cancelable subscriptions into dialogs. It then adds one
 * ProductPurchaseView per product group to the layout's container, and each of those views can
 * reach the same manager through getManager. The manager is connected in onStart, disconnected in
 * onStop, and its listeners are cleared in onDestroy. Every dialog goes through showDialog, which
 * tracks the visible one in currentDialog so that at most one is on screen at a time.
 */
package com.obtaro.g_tuner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * 購入画面を表示するActivity
 */
public abstract class AbstractPurchaseActivity extends AppCompatActivity implements ProductPurchaseView.ManagerProvider {

	/**
	 * 表示されているダイアログ。{@link #showDialog(Dialog)}から設定される。非表示になるとnullに戻る。
	 */
	private Dialog currentDialog = null;
	/**
	 * 課金管理
	 */
	private PaidItemManager purchaseManager;

	/**
	 * Implements ProductPurchaseView.ManagerProvider, and stays null until onCreate assigns the
	 * manager.
	 */
	@Override
	public PaidItemManager getManager() {
		return purchaseManager;
	}

	private void showErrorDialog(@DrawableRes int icon, @StringRes int title, @StringRes int message) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(icon)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create();
		showDialog(dialog);
	}

	private void showMessageDialog(@StringRes int message) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create();
		showDialog(dialog);
	}

	/**
	 * Does nothing for an empty list. Only the first product's group title is shown; with several
	 * products the count is passed as well, so three products give the plural format with the
	 * first group's title and 3.
	 */
	private void showSubscriptionsDialog(List<PaidItemManager.Product> cancelableSubscriptions) {
		if (cancelableSubscriptions.isEmpty()) {
			return;
		}
		String message;
		if (cancelableSubscriptions.size() == 1) {
			message = getString(R.string.dialog_message_format_cancelableSubscription,
					cancelableSubscriptions.get(0).getOwningGroup().getTitle(this));
		} else {
			message = getString(R.string.dialog_message_format_cancelableSubscriptions,
					cancelableSubscriptions.get(0).getOwningGroup().getTitle(this),
					cancelableSubscriptions.size());
		}
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_info)
				.setTitle(R.string.dialog_title_cancelableSubscriptions)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.setNeutralButton(R.string.label_manageSubscription, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ストアの定期購入管理ページを開く
						Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
						// An implicit ACTION_VIEW intent opens the store's subscription management
						// page, and the system chooses which app handles it.
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				})
				.create();
		showDialog(dialog);
	}

	/**
	 * Does nothing when no dialog is shown; otherwise it dismisses the dialog and clears the
	 * tracked reference.
	 */
	private void dismissDialog() {
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	/**
	 * A dialog that arrives while another is visible is dropped, not queued. The dismiss listener
	 * resets currentDialog so that a later call can show its dialog again.
	 */
	private void showDialog(Dialog dialog) {
		if (currentDialog == null) {
			currentDialog = dialog;
			currentDialog.show();
			currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					currentDialog = null;
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 課金
		purchaseManager = new PurchaseOptionsView(this);
		purchaseManager.setPollInterval(1000L);
		purchaseManager.addListener(new PaidItemManager.ListenerAdapter() {
			@Override
			public void onPurchaseError(PaidItemManager manager, int error) {
				// Only codes 0, 1 and -1 show a dialog; any other code is ignored.
				switch (error) {
					case 0:
						// 不明なエラーです
						showErrorDialog(R.drawable.ic_alert, R.string.error, R.string.dialog_message_unknownErrorOnPurchaseProcess);
						break;
					case 1:
						// 購入がキャンセルされました
						showMessageDialog(R.string.dialog_message_purchasingCanceled);
						break;
					case -1:
						// 破損したキャッシュの消し方を案内する
						showMessageDialog(R.string.dialog_message_howToClearBrokenCache);
						break;
				}
			}

			// 登録したサブスクを解約していない
			@Override
			public void onCancelableSubscriptions(PaidItemManager manager, List<PaidItemManager.Product> cancelableSubscriptions) {
				showSubscriptionsDialog(cancelableSubscriptions);
			}
		});
		// ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// 画面更新
		setContentView(R.layout.activity_purchase);
		// 商品購入UIを子ViewとしてActivityに配置
		ViewGroup productItemContainer = findViewById(R.id.productItemContainer);
		// The product views are built once, from the groups the manager reports at creation time,
		// and productItemContainer must exist in activity_purchase.
		for (PaidItemManager.ProductGroup product : purchaseManager.getGroups()) {
			ProductPurchaseView purchaseView = new ProductPurchaseView(this, null, 0);
			purchaseView.setProduct(product);
			productItemContainer.addView(purchaseView);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with disconnect in onStop, so the manager is connected only between start and
		// stop.
		purchaseManager.connect();
	}

	@Override
	protected void onStop() {
		purchaseManager.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removes the anonymous listener registered in onCreate, which refers to this activity, so
		// the manager no longer calls into it after destruction.
		purchaseManager.clearListeners();
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		// Closes any open dialog before the window goes away, so it is not left attached to a
		// window that is being torn down.
		dismissDialog();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate simply finishes this activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 購入画面を表示するアクティビティを開く
	 * @param context コンテキスト
	 */
	static void startPurchaseActivity (Context context) {
		// Targets PurchaseActivity explicitly and passes no extras.
		Intent intent = new Intent();
		intent.setClass(context, PurchaseActivity.class);
		context.startActivity(intent);
	}

}
