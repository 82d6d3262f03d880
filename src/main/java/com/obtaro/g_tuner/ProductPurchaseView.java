/*
 * Shows one ProductGroup as a card: title, summary, an optional expandable description, purchase
 * status, and buy and subscribe buttons for its in-app and subscription products. The
 * PaidItemManager comes from the hosting Activity, found by unwrapping the context, which must
 * implement ManagerProvider. A listener is registered while the view is attached, and ready,
 * product-update and pending events rerun refresh. refresh requires setProduct to have been
 * called. It resets the buttons, then either queries prices asynchronously to offer purchase when
 * some entitlement is unavailable, or shows ownership or pending status with prices and, for an
 * owned subscription, a manage button.
 */
package com.obtaro.g_tuner;

import static com.obtaro.g_tuner.PaidItemManager.ProductType.InApp;
import static com.obtaro.g_tuner.PaidItemManager.ProductType.Subscription;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.obtaro.g_tuner.PaidItemManager.Entitlement;
import com.obtaro.g_tuner.PaidItemManager.ListenerAdapter;
import com.obtaro.g_tuner.PaidItemManager.PaidItemListener;
import com.obtaro.g_tuner.PaidItemManager.Product;
import com.obtaro.g_tuner.PaidItemManager.ProductGroup;
import com.obtaro.g_tuner.PaidItemManager.ProductOffer;
import com.obtaro.g_tuner.PaidItemManager.PurchaseFlowCallback;
import com.obtaro.g_tuner.PaidItemManager.PurchaseHistoryCallback;

import java.util.Collection;

public final class ProductPurchaseView extends FrameLayout {
    /**
     * The hosting Activity must implement this; otherwise the cast in getPaidItemManager fails.
     */
    interface ManagerProvider {
        PaidItemManager getManager();
    }

    /**
     * Set by setProduct; null until then, and refresh asserts on that.
     */
    ProductGroup product;
    ProductViewHolder views;

    /**
     * Every event except onItemUpdated triggers a full refresh.
     */
    private final PaidItemListener purchaseListener = new ListenerAdapter() {
        @Override
        public void onReady(PaidItemManager sender) {
            refresh();
        }

        @Override
        public void onItemUpdated(PaidItemManager sender, Entitlement entitlement, boolean owned) {
        }

        @Override
        public void onProductUpdated(PaidItemManager sender, Product product, boolean owned) {
            refresh();
        }

        @Override
        public void onPending(PaidItemManager sender, Purchase purchase) {
            refresh();
        }
    };

    public ProductPurchaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Follows the chain of base contexts, e.g. a theme wrapper around an Activity, and throws if
     * no Activity is found.
     */
    private Activity getActivity() {
        Context c = getContext();
        while(c instanceof ContextWrapper) {
            if(c instanceof Activity) {
                return (Activity)c;
            }
            c = ((ContextWrapper)c).getBaseContext();
        }
        throw new AssertionError("Activity not found");
    }

    private PaidItemManager getPaidItemManager() {
        return ((ManagerProvider)getActivity()).getManager();
    }

    /**
     * True only if every entitlement has an owned in-app product; an empty collection gives true.
     */
    final boolean areAllOwned(Collection<Entitlement> items) {
        for(Entitlement e: items) {
            if(!isGroupOwned(e)) {
                return false;
            }
        }
        return true;
    }

    private void requireProduct() {
        if(product == null) {
            throw new AssertionError("SKU not set");
        }
    }

    final TextView getPriceView(Product p) {
        // Any type other than InApp uses the subscription row.
        return p.type == InApp ? views.priceView : views.subscriptionPriceView;
    }

    final Button getBuyButton(Product p) {
        return p.type == InApp ? views.buyButton : views.subscribeButton;
    }

    /**
     * The description starts collapsed and the status bar dimmed, with the purchased icon hidden
     * until refresh sets them.
     */
    private void initViews() {
        inflate(getContext(), R.layout.view_product_purchase, this);

        // inflate가 완료되니까 이제 변수 가져오기
        views = new ProductViewHolder(this);

        views.descriptionView.setVisibility(GONE);

        views.leftBar.setAlpha(0.25f);
        views.purchasedIcon.setVisibility(GONE);
    }

    /**
     * Uses the manager's availability check rather than product ownership; an empty collection
     * gives false.
     */
    private boolean hasUnpurchased(Collection<Entitlement> items) {
        for(Entitlement e: items) {
            if(!getPaidItemManager().isItemAvailable(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only in-app products count, so an owned subscription does not make an entitlement owned
     * here.
     */
    private boolean isGroupOwned(Entitlement e) {
        for(Product p: getPaidItemManager().getProducts(e, InApp)) {
            if(getPaidItemManager().isProductOwned(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With null content, only a status label is shown; pending takes precedence over purchased.
     * With content, it is inserted into the matching format, e.g. a purchased in-app item with
     * "$1.99" uses label_format_alreadyPurchased. If neither flag is set, the content is shown as
     * it is.
     */
    final void setPriceText(Product item, boolean isPending, boolean isPurchased, String content) {
        TextView tv = getPriceView(item);
        String priceText;
        int res;
        if(content == null) {
            res = isPending ? R.string.label_pendingPurchase :
                    isPurchased ? (item.type == InApp ? R.string.label_alreadyPurchased : R.string.label_isSubscribed) :
                    R.string.label_gettingProductInformation;
            priceText = getContext().getString(res);
        } else if(isPending) {
            priceText = getContext().getString(R.string.label_format_pendingPurchase, content);
        } else if(isPurchased) {
            res = item.type == InApp ? R.string.label_format_alreadyPurchased : R.string.label_format_isSubscribed;
            priceText = getContext().getString(res, content);
        } else {
            tv.setText(content);
            return;
        }
        tv.setText(priceText);
    }

    private void openSubscriptions() {
        // Opens the store's subscription management page through the Activity.
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        getActivity().startActivity(i);
    }

    private void toggleDetail() {
        // 레이아웃 애니메이션 걸어놓기
        TransitionManager.beginDelayedTransition((ViewGroup)getParent());

        // The parent must be a ViewGroup for the delayed transition; the description visibility
        // alone decides whether to expand or collapse.
        final boolean toExpand = views.descriptionView.getVisibility() != VISIBLE;
        if(toExpand) {
            views.descriptionView.setVisibility(VISIBLE);
            views.detailButton.setText(R.string.label_hideDetail);
        } else {
            views.descriptionView.setVisibility(GONE);
            views.detailButton.setText(R.string.label_showDetail);
        }
    }

    private void refresh() {
        requireProduct();

        PaidItemManager pm = getPaidItemManager();

        final Product
                inApp = product.getProductOfType(InApp),
                subscription = product.getProductOfType(Subscription);

        // Both buttons start disabled, dimmed and without listeners; their label text is kept
        // because the text is null.
        setButton(views.buyButton, null, null);
        setButton(views.subscribeButton, null, null);

        // A row is shown only if the group has a product of that type.
        views.priceView.setVisibility(inApp != null ? VISIBLE : GONE);
        views.buyButton.setVisibility(inApp != null ? VISIBLE : GONE);
        views.subscriptionPriceView.setVisibility(subscription != null ? VISIBLE : GONE);
        views.subscribeButton.setVisibility(subscription != null ? VISIBLE : GONE);

        views.freeTrialView.setVisibility(GONE);

        // Price rows stay dimmed until an offer for them arrives.
        views.priceView.setAlpha(0.25f);
        views.subscriptionPriceView.setAlpha(0.25f);

        final float alpha;
        // Group availability decides the purchased icon, the bar colour and the opacity of the
        // title and summary.
        if(pm.isGroupAvailable(product)) {
            views.purchasedIcon.setVisibility(VISIBLE);
            views.leftBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPurchasedStatus));
            views.leftBar.setAlpha(alpha = 1.0f);
        } else {
            views.purchasedIcon.setVisibility(GONE);
            views.leftBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.foregroundColor));
            views.leftBar.setAlpha(alpha = 0.25f);
        }
        views.itemLabel.setAlpha(alpha);
        views.summaryView.setAlpha(alpha);

        views.priceView.setText(R.string.label_gettingProductInformation);
        views.subscriptionPriceView.setText(R.string.label_gettingProductInformation);

        // 모든 제품에 대한 가격 및 정보 요청
        final Product[] products = product.getProductArray();
        // The first branch offers purchase; the second shows status when every entitlement is
        // already available.
        if(hasUnpurchased(product.items)) {
            for(final Product item: products) {
                // One query per product, so each callback updates only its own row.
                pm.queryProductDetailsAsync(new Product[] {item}, new PurchaseFlowCallback() {
                    @Override
                    public void onOffer(ProductOffer offer) {
                        // Ownership and pending state are read when the offer arrives, not when
                        // the query starts.
                        boolean alreadyPurchased = pm.isProductOwned(item);
                        boolean purchasePending = pm.isPendingPurchase(item);

                        setPriceText(item, purchasePending, alreadyPurchased, offer.price);

                        // 이 기능과 관련된 아이템 판매 임박 시 UI 강조 효과
                        if(!areAllOwned(product.items)) {
                            views.leftBar.setAlpha(1f);
                            views.itemLabel.setAlpha(1f);
                            views.summaryView.setAlpha(1f);
                            getPriceView(item).setAlpha(1f);
                            setButton(getBuyButton(item), null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pm.purchase(item);
                                }
                            });

                            // 가격 정보와 함께 설치된 체험 기간이 있다면 표시
                            if(item.type == Subscription) {
                                // A trial is shown only for subscriptions with positive days, and
                                // only when the history query returns a null record through
                                // onRecord.
                                final int days = offer.getDaysRemaining();
                                if(days > 0) {
                                    // 표시하기 앞서 가입 기록이 있는지부터 검사
                                    pm.queryPurchaseHistoryAsync(item, new PurchaseHistoryCallback() {
                                        @Override
                                        public void onRecord(Product p, PurchaseHistoryRecord record) {
                                            // 해당 상품에 대한 구매기록이 있다면 무료 체험기간은 더는 변경되지 않음
                                            if(record == null) {
                                                views.freeTrialView.setVisibility(VISIBLE);
                                                views.freeTrialView.setText(getContext().getString(
                                                        R.string.label_format_trialPeriodDays, days));
                                            }
                                        }

                                        @Override
                                        public void onNoRecord(Product p) {
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onUnavailable(Product p) {
                        // On failure only the text changes; the row keeps its dimmed opacity and
                        // the button stays disabled.
                        getPriceView(p).setText(R.string.label_failedToGetPrice);
                    }
                });
            }
        } else {
            // The subscribe button turns into a manage button only when the subscription product
            // is owned.
            setButton(views.buyButton, null, null);
            if(subscription != null && pm.isProductOwned(subscription)) {
                setButton(views.subscribeButton, getContext().getString(R.string.label_manageSubscription), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSubscriptions();
                    }
                });
            }

            for(final Product item: products) {
                // Flags are captured before the query, so the callback shows the state as it was
                // at refresh time.
                final boolean purchased = pm.isProductOwned(item);
                final boolean pending = pm.isPendingPurchase(item);
                // A status label is shown at once and replaced by the price format when the offer
                // arrives.
                setPriceText(item, pending, purchased, null);
                pm.queryProductDetailsAsync(new Product[] {item}, new PurchaseFlowCallback() {
                    @Override
                    public void onOffer(ProductOffer offer) {
                        setPriceText(offer.product, pending, purchased, offer.price);
                    }

                    @Override
                    public void onUnavailable(Product p) {
                        final String s = getContext().getString(R.string.label_failedToGetPrice);
                        // The failure message is passed as content, so it is wrapped in the
                        // pending or purchased format, or shown as it is.
                        setPriceText(p, pending, purchased, s);
                    }
                });
            }
        }
    }

    /**
     * A null listener disables and dims the button; null text keeps the current label.
     */
    final void setButton(Button button, String text, OnClickListener click) {
        if(text != null) {
            button.setText(text);
        }
        button.setEnabled(click != null);
        button.setAlpha(click != null ? 1 : 0.25f);
        button.setOnClickListener(click);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registered only while attached, so detached cards receive no refresh calls.
        getPaidItemManager().addListener(purchaseListener);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        getPaidItemManager().removeListener(purchaseListener);
        super.onDetachedFromWindow();
    }

    /**
     * Does not call refresh itself; the card fills in on the next listener event.
     */
    public void setProduct(ProductGroup product) {
        this.product = product;
        views.itemLabel.setText(product.getTitle(getContext()));
        views.summaryView.setText(product.getDescription(getContext()));

        // The description and the detail toggle appear only when the group provides a non-null
        // summary.
        if(product.getSummary(getContext()) != null) {
            views.descriptionView.setText(product.getSummary(getContext()));
            views.detailButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetail();
                }
            });
            views.detailButton.setVisibility(VISIBLE);
        } else {
            views.detailButton.setVisibility(GONE);
        }
    }

    /**
     * Looks up the card's child views once after inflation; every id must exist in
     * view_product_purchase.
     */
    static final class ProductViewHolder {
        final TextView itemLabel;
        final TextView summaryView;
        final TextView priceView;
        private final Button buyButton;
        final TextView subscriptionPriceView;
        private final Button subscribeButton;
        private final View purchasedIcon;
        final TextView freeTrialView;
        final View leftBar;
        private final TextView descriptionView;
        private final Button detailButton;

        ProductViewHolder(View parent) {
            purchasedIcon = parent.findViewById(R.id.iconPurchased);

            itemLabel = parent.findViewById(R.id.itemLabel);
            summaryView = parent.findViewById(R.id.summary);
            descriptionView = parent.findViewById(R.id.description);
            priceView = parent.findViewById(R.id.price);
            detailButton = parent.findViewById(R.id.buttonShowDetail);

            leftBar = parent.findViewById(R.id.leftBar);

            subscriptionPriceView = parent.findViewById(R.id.priceSubscription);
            buyButton = parent.findViewById(R.id.buttonBuy);
            subscribeButton = parent.findViewById(R.id.buttonSubscribe);

            freeTrialView = parent.findViewById(R.id.freeTrialInfo);
        }
    }
}
