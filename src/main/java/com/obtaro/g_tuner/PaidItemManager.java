/*
 * Wraps the Play Billing client so an app can tell which of its paid products and feature
 * entitlements are owned, buy them, and hear when that changes. A subclass supplies the catalog
 * through populateGroups, and the constructor flattens it into de-duplicated product and
 * entitlement lists. connect builds a client. Once setup succeeds, PurchaseCache loads purchases
 * of both product types, and then onReady runs the tasks queued by runWhenReady, recomputes
 * availability and notifies listeners. A timer re-queries purchases on each poll interval. A
 * purchase goes from purchase through a SKU details query into the billing flow, and the result
 * returns through onPurchasesUpdated, which acknowledges the purchase, reloads the cache and
 * reports changes, always on the main thread.
 */
package com.obtaro.g_tuner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The same instance is passed to the client builder as the purchases listener and to
 * startConnection as the state listener, so it receives both purchase updates and connection
 * events.
 */
public abstract class PaidItemManager implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Except for the direct onReady call in addListener, callbacks arrive on the main thread
     * through dispatch, and only while the activity is still reachable.
     */
    interface PaidItemListener {
        void onReady(PaidItemManager manager);
        void onProductUpdated(PaidItemManager manager, Product product, boolean available);
        /**
         * resultCode comes from onPurchasesUpdated: 1 when the user canceled, -1 when the item is
         * already owned, and 0 for any other failure.
         */
        void onPurchaseError(PaidItemManager manager, int resultCode);
        void onItemUpdated(PaidItemManager manager, Entitlement item, boolean available);
        void onCancelableSubscriptions(PaidItemManager manager, List<Product> canceled);
        void onPending(PaidItemManager manager, Purchase purchase);
    }

    /**
     * Empty implementations of every callback, so a listener overrides only the events it needs.
     */
    public static class ListenerAdapter implements PaidItemListener {
        @Override
        public void onReady(PaidItemManager manager) {}
        @Override
        public void onProductUpdated(PaidItemManager manager, Product product, boolean isAvailable) {}
        @Override
        public void onPurchaseError(PaidItemManager manager, int resultCode) {}
        @Override
        public void onItemUpdated(PaidItemManager manager, Entitlement item, boolean isAvailable) {}
        @Override
        public void onCancelableSubscriptions(PaidItemManager manager, List<Product> canceled) {}
        @Override
        public void onPending(PaidItemManager manager, Purchase purchase) {}
    }

    /**
     * Binds the products sold together to the entitlements they unlock; owning any product of a
     * group grants every item of that group.
     */
    public static final class ProductGroup {

        private final int summaryRes, titleRes, descriptionRes;
        private final List<Product> products = new ArrayList<>();
        public final List<Entitlement> items;

        /**
         * Title and description resources must be nonzero, while a summary of 0 means none and
         * makes getSummary return null; the items array is copied into a new list.
         */
        public ProductGroup(int titleRes, int descriptionRes, int summaryRes, Entitlement[] items) {
            if (titleRes == 0 || descriptionRes == 0) {
                throw new AssertionError();
            }
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.summaryRes = summaryRes;
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        /**
         * Returns the group itself so that calls can be chained; products can be added only
         * through these builders.
         */
        private ProductGroup addProduct(String sku, ProductType type, double periodDays) {
            Product prod = new Product(this, sku, type, periodDays);
            products.add(prod);
            return this;
        }

        /**
         * A NaN period makes hasPeriod false, so isProductOwned treats the purchase as never
         * expiring and scheduleRenewalCheck skips the product.
         */
        public ProductGroup addInApp(String sku) {
            return addProduct(sku, ProductType.InApp, Double.NaN);
        }
        public ProductGroup addSubscription(String sku) {
            return addProduct(sku, ProductType.Subscription, Double.NaN);
        }

        public String getSummary(Context ctx) {
            return summaryRes != 0 ? ctx.getString(summaryRes) : null;
        }

        public String getTitle(Context ctx) {
            return ctx.getString(titleRes);
        }

        /**
         * Returns the first product of the requested type in the order it was added, or null when
         * the group has none of that type.
         */
        public Product getProductOfType(ProductType productType) {
            for (Product prod : products) {
                if (prod.type == productType) {
                    return prod;
                }
            }
            return null;
        }

        public Product[] getProductArray() {
            return products.toArray(new Product[0]);
        }

        public String getDescription(Context ctx) {
            return ctx.getString(descriptionRes);
        }
    }

    /**
     * A purchasable SKU; two products are equal when their SKUs match, whatever group or type they
     * carry.
     */
    public static final class Product {

        /**
         * Held weakly, but the manager's groups list keeps every group reachable for as long as
         * the manager itself is.
         */
        private final WeakReference<ProductGroup> group;
        public final String sku;
        public final ProductType type;
        private final double periodDays;

        private Product(ProductGroup group, String sku, ProductType type, double periodDays) {
            this.group = new WeakReference<>(group);
            this.sku = sku;
            this.type = type;
            this.periodDays = periodDays;
        }

        private double getPeriodDays() {
            return periodDays;
        }

        private boolean hasPeriod() { return !Double.isNaN(periodDays); }

        private ProductGroup getGroup() {
            return group.get();
        }

        /**
         * Matches the item against each group item and, recursively, that item's children; for
         * example, a group item "all" with children "a" and "b" matches "b".
         */
        public boolean matchesItem(Entitlement item) {
            for (Entitlement m : getGroup().items) {
                if (m.equals(item) || m.containsItem(item)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Product && ((Product)obj).sku.equals(sku);
        }

        List<Entitlement> getItems() {
            return getGroup().items;
        }

        public ProductGroup getOwningGroup() {
            return getGroup();
        }
    }

    /**
     * billingKey ("inapp" or "subs") is both the type string sent to BillingClient queries and the
     * key of PurchaseCache's map.
     */
    public enum ProductType {
        InApp("inapp"),
        Subscription("subs");

        private final String billingKey;

        ProductType(String key) {
            this.billingKey = key;
        }
    }

    /**
     * Snapshot of one product's SkuDetails, with the price already formatted for display.
     */
    public static class ProductOffer {
        public final Product product;
        public final String title, price, description;
        /**
         * Filled from the free trial period of the SKU, and it is this value that getPeriod,
         * addPeriod and getDaysRemaining work from.
         */
        private final String subscriptionPeriod;
        public final SkuDetails skuDetails;

        private ProductOffer(Context ctx, Product product, SkuDetails skuDetails) throws Period.InvalidPeriodException {
            this.product = product;
            this.title = skuDetails.getTitle();
            this.description = skuDetails.getDescription();
            this.price = formatPrice(ctx, skuDetails);
            this.subscriptionPeriod = skuDetails.getFreeTrialPeriod();
            this.skuDetails = skuDetails;
        }

        /**
         * Subscriptions combine the store price with a period label through a string resource,
         * while in-app products show the bare price; an unparsable period throws, which makes
         * queryProductDetailsNow report the product as unavailable.
         */
        private String formatPrice(Context ctx, SkuDetails skuDetails) throws Period.InvalidPeriodException {
            switch (product.type) {
                case Subscription: {
                    String period = formatPeriod(ctx, skuDetails);
                    return ctx.getString(R.string.price_format_subscriptionPrice, skuDetails.getPrice(), period);
                }
                default:
                    return skuDetails.getPrice();
            }
        }

        /**
         * Each nonzero component of the parsed billing period adds its own plural phrase in the
         * order years, months, days, and trim removes the outer whitespace; a period with all
         * components zero yields an empty label.
         */
        private String formatPeriod(Context ctx, SkuDetails skuDetails) throws Period.InvalidPeriodException {
            Period p = Period.parse(skuDetails.getSubscriptionPeriod());
            int y = p.getYears(), m = p.getMonths(), d = p.getDays();
            String label = "";
            if (y > 0) {
                label += ctx.getResources().getQuantityString(R.plurals.label_format_subscriptionYears, y, y);
            }
            if (m > 0) {
                label += ctx.getResources().getQuantityString(R.plurals.label_format_subscriptionMonths, m, m);
            }
            if (d > 0) {
                label += ctx.getResources().getQuantityString(R.plurals.label_format_subscriptionDays, d, d);
            }
            return label.trim();
        }

        /**
         * Null when the SKU has no trial period string; otherwise the parsed period, which throws
         * if it is malformed.
         */
        public Period getPeriod() throws Period.InvalidPeriodException {
            return subscriptionPeriod != null ? Period.parse(subscriptionPeriod) : null;
        }

        /**
         * @return How many days it takes for the subscription to expire, starting today, or 0 if invalid.
         */
        public int getDaysRemaining() {
            // Adds the period to now and rounds the gap to days at 86400000 ms per day; for three
            // days, a gap of 71 or 73 hours after a clock shift gives 2.96 or 3.04, which rounds
            // to 3.
            final Date today = new Date();
            Date tomorrow = null;
            try {
                tomorrow = addPeriod(today);
            } catch (Period.InvalidPeriodException e) {
                e.printStackTrace();
            }
            return tomorrow != null ? Math.round((tomorrow.getTime() - today.getTime()) / 86400000f) : 0;
        }

        /**
         * @return The date of the subscription period after being added to the given date, or null if invalid.
         */
        public Date addPeriod(Date date) throws Period.InvalidPeriodException {
            Period p = getPeriod();
            if (p == null) {
                return null;
            }

            // Years, then months, then days are added in that order; adding a month clamps the day
            // of the month, so 31 January plus one month lands on the last day of February.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.YEAR, p.getYears());
            cal.add(Calendar.MONTH, p.getMonths());
            cal.add(Calendar.DAY_OF_MONTH, p.getDays());
            return cal.getTime();
        }
    }

    /**
     * A single callback invocation, applied to each registered listener by notifyListeners.
     */
    private interface ListenerAction {
        void accept(PaidItemListener listener);
    }

    /**
     * A named feature. Optional children let one entitlement include others, so a product granting
     * the parent also covers each descendant.
     */
    public static class Entitlement {
        /**
         * Equality uses this key, and getProductsByItem matches products by it.
         */
        final String key;
        private final int labelRes;
        private final Entitlement[] children;

        Entitlement(String key, int labelRes) {
            this(key, labelRes, null);
        }

        Entitlement(String key, int labelRes, Entitlement[] children) {
            this.key = key;
            this.labelRes = labelRes;
            this.children = children;
        }

        public String getLabel(Context ctx) {
            return ctx.getString(labelRes);
        }

        /**
         * Depth-first search through the children; a null children array marks a leaf. The tree
         * must not loop back on itself, or the recursion never ends.
         */
        public boolean containsItem(Entitlement item) {
            if (children == null) {
                return false;
            }
            for (Entitlement child : children) {
                if (child.equals(item) || child.containsItem(item)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Entitlement && ((Entitlement)obj).key.equals(key);
        }
    }

    /**
     * One callback per requested product entry, posted to the main thread, unless the activity is
     * gone when the results arrive, in which case none is sent.
     */
    interface PurchaseFlowCallback {
        void onUnavailable(Product prod);
        void onOffer(ProductOffer offer);

    }

    /**
     * onRecord with a null record means the history query succeeded but held no record for the
     * SKU; onNoRecord means the query itself failed. Calls come straight from the billing callback
     * and are not moved to the main thread.
     */
    public interface PurchaseHistoryCallback {
        void onRecord(Product prod, PurchaseHistoryRecord record);
        void onNoRecord(Product prod);
    }

    /**
     * Keeps the latest purchase set for each product type, keyed by billingKey. queryAll requests
     * both types and runs its queued callbacks only after every type has answered successfully.
     */
    private static class PurchaseCache {

        private final Map<String, Collection<Purchase>> purchasesByType = new HashMap<>();
        private final List<Runnable> pendingCallbacks = new LinkedList<>();
        /**
         * Bound to the looper of the thread that builds the manager, so completion callbacks run
         * on that thread.
         */
        private final Handler handler = new Handler(Looper.myLooper());

        /**
         * A null value marks a type whose query has not answered yet.
         */
        private static <T> boolean allLoaded(Map<T, Boolean> map) {
            for (Boolean val : map.values()) {
                if (val == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True only when every type has answered, and answered successfully.
         */
        private static <T> boolean allSucceeded(Map<T, Boolean> map) {
            for (Boolean val : map.values()) {
                if (val == null || !val.booleanValue()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Synchronized because billing results can arrive on other threads. A success replaces
         * that type's set, while a failure keeps the previous set. For example, if inapp returns
         * OK and subs fails, the map becomes {InApp:true, Subscription:false}: all types have
         * answered but not all succeeded, so the queue is cleared and no callback runs, even
         * though the inapp set was updated.
         */
        private void onQueryResult(ProductType type, Map map, BillingResult result, List purchases) {
            synchronized (this) {
                boolean succeeded = result.getResponseCode() == 0;
                if (succeeded) {
                    // Copying into a set drops duplicate purchases and detaches the cache from the
                    // list the library passed in.
                    HashSet list = new HashSet<Purchase>(purchases);
                    purchasesByType.put(type.billingKey, list);
                }
                map.put(type, succeeded);
                if (allSucceeded(map)) {
                    while (!pendingCallbacks.isEmpty()) {
                        handler.post(pendingCallbacks.remove(0));
                    }
                } else if (allLoaded(map)) {
                    pendingCallbacks.clear();
                }
            }
        }

        /**
         * Requires a loaded cache and asserts otherwise; merges the purchases of both types into
         * one new list.
         */
        public synchronized List<Purchase> getAllPurchases() {
            if (!isLoaded()) {
                throw new AssertionError();
            }
            List<Purchase> ret = new ArrayList<>();
            for (Collection<Purchase> coll : purchasesByType.values()) {
                ret.addAll(coll);
            }
            return ret;
        }

        public synchronized List<Purchase> getPurchasesByType(ProductType type) {
            if (!isLoaded()) {
                throw new AssertionError();
            }
            Collection<Purchase> purchases = purchasesByType.get(type.billingKey);
            // Returns a copy, so callers cannot change the cached set.
            return new ArrayList<>(purchases);
        }

        /**
         * Becomes true once each type has had a successful query and then stays true, because
         * entries are replaced but never removed.
         */
        public synchronized boolean isLoaded() {
            for (ProductType type : ProductType.values()) {
                if (purchasesByType.get(type.billingKey) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The callback joins a queue shared with overlapping calls. Whichever round first succeeds
         * for both types posts every queued callback, and any round that completes with a failure
         * drops the whole queue, including callbacks added by other calls.
         */
        public synchronized void queryAll(BillingClient client, Runnable callback) {
            if (!pendingCallbacks.isEmpty()) {
                pendingCallbacks.add(callback);
            }
            if (!pendingCallbacks.contains(callback)) {
                pendingCallbacks.add(callback);
            }
            // Each call gets its own answer map, so overlapping rounds track their results
            // separately.
            Map<ProductType, Boolean> loaded = new HashMap<>();
            for (ProductType type : ProductType.values()) {
                loaded.put(type, null);
            }
            for (ProductType type : ProductType.values()) {
                client.queryPurchasesAsync(type.billingKey, (result, purchases) -> onQueryResult(type, loaded, result, purchases));
            }
        }
    }

    /**
     * Null before connect and after disconnect; runWhenReady opens a connection when it finds it
     * null.
     */
    private BillingClient billingClient = null;
    /**
     * Clients already ended by disconnect, so that the same client is never ended twice.
     */
    private final List<BillingClient> retiredClients = new ArrayList<>();
    /**
     * A weak reference, so the manager does not keep the activity alive; once it is gone, connect,
     * dispatch, the purchase flow and details queries all stop early.
     */
    private final WeakReference<Activity> activityRef;
    private final List<Entitlement> items;
    private final List<Product> products;
    /**
     * The owned products and entitlements from the last refreshAvailability, which the next
     * refresh compares against to detect changes.
     */
    private final List<Product> availableProducts = new ArrayList<>();
    private final List<Entitlement> availableItems = new ArrayList<>();
    private final List<ProductGroup> groups;
    private final List<PaidItemListener> listeners = new ArrayList<>();
    /**
     * Runs the delayed consume tasks from scheduleRenewalCheck; onBillingServiceDisconnected
     * cancels all of them.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private Timer pollTimer = null;
    /**
     * Sixty seconds by default; setPollInterval affects only timers started afterwards by connect.
     */
    private long pollIntervalMs = 60 * 1000;
    /**
     * Work queued by runWhenReady while billing was not ready, drained in onReady.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Set by onReady and cleared on disconnection; addListener uses it to send onReady at once.
     */
    private boolean ready = false;
    private final PurchaseCache purchaseCache = new PurchaseCache();
    /**
     * The product whose purchase is in progress, which blocks further purchase calls until
     * onPurchasesUpdated or onUnavailable clears it.
     */
    private Product pendingProduct = null;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * populateGroups runs inside this constructor, before any subclass field initializers, so at
     * that point it can use only its argument and what is already set up.
     */
    public PaidItemManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        items = new ArrayList<>();
        products = new ArrayList<>();
        groups = new ArrayList<>();
        populateGroups(groups);
        // Flattens the groups in order, keeping the first product per SKU and the first
        // entitlement per key.
        for (ProductGroup grp : groups) {
            for (Product prod : grp.products) {
                if (!products.contains(prod)) {
                    products.add(prod);
                }
            }
            for (Entitlement item : grp.items) {
                if (!items.contains(item)) {
                    items.add(item);
                }
            }
        }
    }

    /**
     * Schedules expiry handling for every registered product; products without a period return
     * early.
     */
    private void checkAllProducts() {
        for (Product product : products) {
            scheduleRenewalCheck(product);
        }
    }

    /**
     * Runs the task at once when billing is ready. Otherwise it queues the task, and connects only
     * when no client exists, so a client that is still connecting serves the queue when it reaches
     * onReady.
     */
    private synchronized void runWhenReady(Runnable callback) {
        if (isReady()) {
            callback.run();
        } else {
            pendingTasks.add(callback);
            if (billingClient == null) {
                connect();
            }
        }
    }

    /**
     * Consumes a purchase, and on success reloads the cache and refreshes availability, so the
     * consumed purchase stops counting as owned.
     */
    private synchronized void consumePurchase(final String purchaseToken) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                // The task can run later from the queue, so readiness is checked again before the
                // client is used.
                if (!isReady()) {
                    return;
                }
                ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                    private void refresh() {
                        scheduleRefresh();
                    }

                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        if (result.getResponseCode() == 0) {
                            purchaseCache.queryAll(billingClient, () -> refresh());
                        }
                    }
                });
            }
        });
    }

    /**
     * Finds owned subscriptions whose items are all covered by owned in-app products.
     * @return A list of subscriptions that can be canceled, or an empty list
     */
    private List<Product> getCancelableSubscriptions() {
        // Gathers the items granted by owned in-app products and keeps owned subscriptions whose
        // items all fall in that set. For example, owned in-app items {a,b} and an owned
        // subscription granting {a} make that subscription cancelable.
        List<Product> ret = new ArrayList<>();
        Set<Entitlement> itemsFromInApps = new HashSet<>();
        List<Product> subs = new ArrayList<>();
        for (Product courses : products) {
            if (isProductOwned(courses)) {
                if (courses.type == ProductType.Subscription) {
                    subs.add(courses);
                } else {
                    itemsFromInApps.addAll(courses.getItems());
                }
            }
        }
        for (Product sub : subs) {
            if (itemsFromInApps.containsAll(sub.getItems())) {
                ret.add(sub);
            }
        }
        return ret;
    }

    /**
     * Linear search by SKU; returns null for a SKU that no group registered.
     */
    private Product findProductById(String id) {
        for (Product prod : products) {
            if (prod.sku.equals(id)) {
                return prod;
            }
        }
        return null;
    }

    /**
     * Uses matchesItem, so a product also counts when the item is nested inside one of its group's
     * items.
     */
    private List<Product> getProductsForItem(Entitlement item) {
        List<Product> ret = new ArrayList<>();
        for (Product product : products) {
            if (product.matchesItem(item)) {
                ret.add(product);
            }
        }
        return ret;
    }

    private Product findProductBySku(String sku) {
        for (Product prod : products) {
            if (prod.sku.equals(sku)) {
                return prod;
            }
        }
        return null;
    }

    /**
     * Purchased SKUs are listed bare and others are tagged with their state name; used only for
     * logging.
     */
    private synchronized List<String> getPurchaseSummaries() {
        List<String> summaries = new ArrayList<>();
        for (Purchase purchase : purchaseCache.getAllPurchases()) {
            int state = purchase.getPurchaseState();
            switch (state) {
                case Purchase.PurchaseState.PURCHASED: {
                    summaries.addAll(purchase.getSkus());
                    break;
                }
                default: {
                    for (String s : purchase.getSkus()) {
                        String summary;
                        switch (state) {
                            case Purchase.PurchaseState.PENDING: {
                                summary = String.format("%s(PENDING)", s);
                                break;
                            }
                            case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                                summary = String.format("%s(UNSPECIFIED_STATE)", s);
                                break;
                            }
                            default: {
                                summary = String.format("%s(unknown state:%s)", s, state);
                                break;
                            }
                        }
                        summaries.add(summary);
                    }
                    break;
                }
            }
        }
        return summaries;
    }

    /**
     * Sends one details query per product type present, because the query parameters take a single
     * type. Must run while the client is ready, which is why it is reached through runWhenReady.
     */
    private synchronized void queryProductDetailsNow(Product[] products, PurchaseFlowCallback callback) {
        for (ProductType ptype : ProductType.values()) {
            final List<Product> pending = new ArrayList<>();
            List<String> skus = new ArrayList<>();
            for (Product prod : products) {
                if (prod.type == ptype) {
                    pending.add(prod);
                    skus.add(prod.sku);
                }
            }
            if (skus.size() > 0) {
                SkuDetailsParams params =
                        SkuDetailsParams.newBuilder()
                                .setSkusList(skus)
                                .setType(ptype.billingKey)
                                .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // If the activity is gone, the results are dropped and no callback is
                        // sent.
                        final Activity ctx = getActivity();
                        if (ctx == null) {
                            return;
                        }
                        if (result.getResponseCode() == 0 && skuDetailsList != null) {
                            for (SkuDetails details : skuDetailsList) {
                                final Product prod = findProductBySku(details.getSku());
                                // Skips details for SKUs that were not requested in this query or
                                // have already been answered.
                                if (prod != null && pending.contains(prod)) {
                                    pending.remove(prod);
                                    ProductOffer offer = null;
                                    try {
                                        offer = new ProductOffer(ctx, prod, details);
                                    } catch (Period.InvalidPeriodException e) {
                                        e.printStackTrace();
                                    }
                                    final Runnable runnable;
                                    if (offer != null) {
                                        final ProductOffer finalOffer = offer;
                                        runnable = () -> callback.onOffer(finalOffer);
                                    } else {
                                        runnable = () -> callback.onUnavailable(prod);
                                    }
                                    runOnMainThread(runnable);
                                }
                            }
                        }
                        // Requested products that got no details back, including every product of
                        // a failed query, are reported as unavailable.
                        for (Product prod : pending) {
                            runOnMainThread(() -> callback.onUnavailable(prod));
                        }
                    }
                });
            }
        }
    }

    /**
     * Compares the key only with the group's top-level items, ignoring children; a product is
     * added once for each group item that has the key.
     */
    private List<Product> getProductsByItem(String itemKey, ProductType type) {
        List<Product> ret = new ArrayList<>();
        for (Product product : products) {
            for (Entitlement course : product.getItems()) {
                if (course.key.equals(itemKey) && product.type == type) {
                    ret.add(product);
                }
            }
        }
        return ret;
    }

    /**
     * Reports the first history record that lists the product's SKU; the type key limits the query
     * to the product's type.
     */
    private void queryPurchaseHistory(final Product product, PurchaseHistoryCallback callback) {
        checkReady();
        billingClient.queryPurchaseHistoryAsync(product.type.billingKey, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchasesList) {
                if (result.getResponseCode() == 0) {
                    if (purchasesList != null) {
                        for (PurchaseHistoryRecord record : purchasesList) {
                            if (record.getSkus().contains(product.sku)) {
                                callback.onRecord(product, record);
                                return;
                            }
                        }
                    }
                    callback.onRecord(product, null);
                } else {
                    callback.onNoRecord(product);
                }
            }
        });
    }

    /**
     * Called on the main thread through dispatch and walks the live listener list.
     */
    private void notifyListeners(ListenerAction action) {
        for (PaidItemListener listener : listeners) {
            action.accept(listener);
        }
    }

    /**
     * The ready flag is set first, so the refresh and renewal checks scheduled next run at once
     * instead of being queued. The queue is walked through a copy, so each task can be removed
     * while looping.
     */
    private void onReady() {
        log("PurchaseCacheManager ready");
        ready = true;
        scheduleRefresh();
        checkAllProducts();
        notifyReady();
        List<Runnable> pendingCopy = new ArrayList<>(pendingTasks);
        for (Runnable runnable : pendingCopy) {
            pendingTasks.remove(runnable);
            runnable.run();
        }
    }

    /**
     * Runs after a successful update has reloaded the cache. Pending purchases notify listeners,
     * and each SKU in the update must be registered or an AssertionError is thrown.
     */
    private void processPurchases(List purchases) {
        scheduleRefresh();
        for (Purchase purchase : (List<Purchase>) purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                log(String.format("PENDING!!! %s", purchase.getSkus().toString()));
                notifyPending(purchase);
            }
            for (String id : purchase.getSkus()) {
                Product prod = findProductById(id);
                if (prod == null) {
                    throw new AssertionError(id + " is not registered");
                }
                scheduleRenewalCheck(prod);
                notifyProductUpdated(prod, true);
                if (prod.type == ProductType.InApp) {
                    // Checked only after in-app purchases, since only new in-app ownership can
                    // cover a subscription's items.
                    List<Product> canceled = getCancelableSubscriptions();
                    if (!canceled.isEmpty()) {
                        log(String.format("Cancelable subscriptions found %s", canceled.toString()));
                        notifyCancelable(canceled);
                    }
                }
            }
        }
    }

    /**
     * Recomputes owned products and available items and notifies each change; for example, going
     * from {A} to {B} disables A and enables B. Only product changes set updated, which triggers
     * the summary log.
     */
    private void refreshAvailability() {
        List<Product> oldProducts = new ArrayList<>(availableProducts);
        List<Entitlement> oldItems = new ArrayList<>(availableItems);
        availableItems.clear();
        for (Entitlement item : items) {
            if (isItemAvailable(item)) {
                availableItems.add(item);
            }
        }
        availableProducts.clear();
        for (Product prod : products) {
            if (isProductOwned(prod)) {
                availableProducts.add(prod);
            }
        }
        boolean updated = false;
        for (Product prod : oldProducts) {
            if (!availableProducts.contains(prod)) {
                log(String.format("Product %s Disabled", prod.sku));
                notifyProductUpdated(prod, false);
                updated = true;
            }
        }
        for (Product prod : availableProducts) {
            if (!oldProducts.contains(prod)) {
                log(String.format("Product %s Enabled", prod.sku));
                notifyProductUpdated(prod, true);
                updated = true;
            }
        }
        for (Entitlement item : oldItems) {
            if (!availableItems.contains(item)) {
                log(String.format("Item %s Disabled", item.key));
                notifyItemUpdated(item, false);
            }
        }
        for (Entitlement item : availableItems) {
            if (!oldItems.contains(item)) {
                log(String.format("Item %s Enabled", item.key));
                notifyItemUpdated(item, true);
            }
        }

        if (updated) {
            log(String.format("Purchases updated -> %s", getPurchaseSummaries().toString()));
        }
    }

    private static void log(String message) {
        Log.d("PaidItemManager", String.format(">>> %s", message));
    }

    /**
     * Returns silently when the product is already owned or the activity is gone; otherwise it
     * fetches details and starts the flow with them.
     */
    private synchronized void launchPurchaseFlow(final Product product) {
        if (isProductOwned(product)) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        queryProductDetailsAsync(new Product[]{product}, new PurchaseFlowCallback() {
            @Override
            public void onUnavailable(Product unavailable) {
                synchronized (PaidItemManager.this) {
                    pendingProduct = null;
                }
            }

            @Override
            public void onOffer(ProductOffer offer) {
                BillingFlowParams flowParams =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(offer.skuDetails)
                                .build();
                // The outcome of the flow arrives later in onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    /**
     * Replaces any running timer. The timer thread reloads purchases after each interval, starting
     * one interval from now, and the refresh then runs on the cache handler's thread.
     */
    private synchronized void startPolling() {
        stopPolling();
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            private void refresh() {
                scheduleRefresh();
            }

            @Override
            public void run() {
                purchaseCache.queryAll(billingClient, () -> refresh());
            }
        }, pollIntervalMs, pollIntervalMs);
    }

    private synchronized void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Throws an AssertionError when the client is missing or not ready.
     */
    private void checkReady() {
        if (!isReady()) {
            throw new AssertionError("not ready");
        }
    }

    /**
     * Goes through runWhenReady, so a refresh requested before the connection is ready waits for
     * it.
     */
    private void scheduleRefresh() {
        runWhenReady(() -> refreshAvailability());
    }

    /**
     * Dropped when there are no listeners or the activity is gone; otherwise the listeners run on
     * the main thread.
     */
    private void dispatch(ListenerAction action) {
        if (!listeners.isEmpty() && getActivity() != null) {
            runOnMainThread(() -> notifyListeners(action));
        }
    }

    private void notifyItemUpdated(final Entitlement item, final boolean isAvailable) {
        log(String.format("callOnItemUpdated item=%s, isAvailable=%s", item.key, isAvailable));
        dispatch(new ListenerAction() {
            @Override
            public void accept(PaidItemListener listener) {
                listener.onItemUpdated(PaidItemManager.this, item, isAvailable);
            }
        });
    }

    /**
     * Runs inline when already on the main thread, which keeps the order of events, and posts
     * otherwise.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == mainThreadHandler.getLooper()) {
            runnable.run();
        } else {
            mainThreadHandler.post(runnable);
        }
    }

    private void notifyPending(final Purchase purchase) {
        dispatch(new ListenerAction() {
            @Override
            public void accept(PaidItemListener listener) {
                listener.onPending(PaidItemManager.this, purchase);
            }
        });
    }

    private void notifyProductUpdated(final Product product, final boolean isAvailable) {
        log(String.format("callOnProductUpdated product=%s, isAvailable=%s", product.sku, isAvailable));
        dispatch(new ListenerAction() {
            @Override
            public void accept(PaidItemListener listener) {
                listener.onProductUpdated(PaidItemManager.this, product, isAvailable);
            }
        });
    }

    private void notifyPurchaseError(final int resultCode) {
        dispatch(new ListenerAction() {
            @Override
            public void accept(PaidItemListener listener) {
                listener.onPurchaseError(PaidItemManager.this, resultCode);
            }
        });
    }

    private void notifyReady() {
        dispatch(new ListenerAction() {
            @Override
            public void accept(PaidItemListener listener) {
                listener.onReady(PaidItemManager.this);
            }
        });
    }

    private void notifyCancelable(final List<Product> canceled) {
        dispatch(new ListenerAction() {
            @Override
            public void accept(PaidItemListener listener) {
                listener.onCancelableSubscriptions(PaidItemManager.this, canceled);
            }
        });
    }

    /**
     * For products with a positive period, consumes purchases that have expired and schedules
     * consumption at expiry for the rest. For example, 30 days bought at time T gives T +
     * 2,592,000,000 ms, and ceil rounds a fractional period up to a whole millisecond. NaN fails
     * the comparison, so undated products return early.
     */
    private void scheduleRenewalCheck(final Product product) {
        final double periodDays = product.getPeriodDays(); // How many days the product lasts
        // Also skips products without a period (NaN)
        if (!(periodDays > 0)) {
            return;
        }
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = getPurchases(product);
                for (Purchase purchase : purchases) {
                    // When the product is scheduled to expire
                    final long renewTime = purchase.getPurchaseTime() + (long)Math.ceil(periodDays * 24 * 60 * 60 * 1000);
                    final long nowTime = System.currentTimeMillis();
                    final String purchaseToken = purchase.getPurchaseToken();
                    if (nowTime > renewTime) {
                        // Already expired, consume it now
                        consumePurchase(purchaseToken);
                    } else {
                        // Will expire in the future
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Expired now, consume it
                                consumePurchase(purchaseToken);
                            }
                        };
                        // The delay is measured from now; onBillingServiceDisconnected cancels the
                        // task.
                        handler.postDelayed(task, renewTime - nowTime);
                    }
                }
            }
        });
    }

    /**
     * pendingProduct is cleared first, so a new purchase can start whatever the outcome. Response
     * codes are then mapped to the listener codes 1, 0 and -1.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final Product prod = pendingProduct;
        pendingProduct = null;
        int notifyError;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: {
                if (purchases != null) {
                    for (final Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Purchased items that are not yet acknowledged get an
                            // acknowledgement, since Play Billing refunds purchases left
                            // unacknowledged; the result is only logged.
                            if (!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams params =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                if (billingClient != null) {
                                    log("Acknowledging purchase ...");
                                    billingClient.acknowledgePurchase(params, result -> {
                                        int result1 = result.getResponseCode();
                                        if (result1 == BillingClient.BillingResponseCode.OK) {
                                            log("acknowledgePurchase -> OK");
                                        } else {
                                            log(String.format("acknowledgePurchase -> code=%s message=%s", result1, result.getDebugMessage()));
                                        }
                                    });
                                } else {
                                    log("BillingClient == null");
                                }
                            }
                        }
                    }
                    // The cache is reloaded before processing, so ownership checks already see the
                    // new purchase.
                    purchaseCache.queryAll(billingClient, () -> processPurchases(purchases));
                }
                return;
            }
            case BillingClient.BillingResponseCode.USER_CANCELED: {
                notifyError = 1;
                break;
            }
            case BillingClient.BillingResponseCode.ERROR: {
                // An error while a purchase of that product is pending is not reported, so the
                // payment can finish quietly.
                if (prod != null) {
                    for (Purchase purchase : getPurchases(prod)) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            // A payment is pending: wait for it without alerting the user
                            return;
                        }
                    }
                }
                notifyError = 0;
                break;
            }
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                notifyError = -1;
                break;
            }
            default: {
                notifyError = 0;
                break;
            }
        }
        notifyPurchaseError(notifyError);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Drops readiness and cancels every delayed consume task on the handler, which means
        // renewal checks must be scheduled again from onReady.
        if (retiredClients.contains(billingClient)) {
            billingClient = null;
        }
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // On success, purchases are loaded before onReady runs; on failure, queued tasks keep
        // waiting.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("Connected");
            purchaseCache.queryAll(billingClient, () -> onReady());
        }
    }

    /**
     * Disconnect the billingClient
     */
    public synchronized void disconnect() {
        // Stops polling in every case, but ends and drops the client only when it is ready and not
        // already retired; a client that is not ready is kept.
        stopPolling();
        if (isReady() && !retiredClients.contains(billingClient)) {
            billingClient.endConnection();
            retiredClients.add(billingClient);
            billingClient = null;
            log("Disconnected");
        }
    }

    final Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Fills the list with the product catalog; it is called from the constructor.
     */
    public abstract void populateGroups(List<ProductGroup> groups);

    /**
     *
     * @return Return a copy of the list of product groups
     */
    public List<ProductGroup> getGroups() {
        return new ArrayList<>(groups);
    }

    /**
     * Start the purchase flow.
     * @param product Product to purchase
     */
    public synchronized void purchase(final Product product) {
        if (pendingProduct != null) {
            return;
        }
        pendingProduct = product;
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                launchPurchaseFlow(product);
            }
        });
    }

    /**
     * Defers the details query until billing is ready, connecting first if needed.
     */
    public synchronized void queryProductDetailsAsync(final Product[] products, final PurchaseFlowCallback callback) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                queryProductDetailsNow(products, callback);
            }
        });
    }

    /**
     * @param item Item to get the product availability for
     * @param type Only products with this type are returned
     * @return List of products matching the given parameters
     */
    public List<Product> getProducts(Entitlement item, ProductType type) {
        return getProductsByItem(item.key, type);
    }

    /**
     * Defers the history query until billing is ready.
     */
    public synchronized void queryPurchaseHistoryAsync(final Product product, final PurchaseHistoryCallback callback) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                queryPurchaseHistory(product, callback);
            }
        });
    }

    /**
     * Throws unless billing is ready and the cache is loaded; filters the cached purchases of the
     * product's type by SKU.
     */
    public synchronized List<Purchase> getPurchases(Product product) {
        checkReady();
        if (!purchaseCache.isLoaded()) {
            throw new AssertionError();
        }
        List<Purchase> cached = purchaseCache.getPurchasesByType(product.type);
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : cached) {
            if (purchase.getSkus().contains(product.sku)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    /**
     * True when any owned product's group includes the item, either directly or as a nested child.
     */
    public synchronized boolean isItemAvailable(Entitlement item) {
        for (Product prod : getProductsForItem(item)) {
            if (isProductOwned(prod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false until billing is ready, then checks whether any product in the group is owned.
     */
    public boolean isGroupAvailable(ProductGroup group) {
        if (!isReady()) {
            return false;
        }
        for (Product prod : group.products) {
            if (isProductOwned(prod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When billing is not ready, isProductOwned returns false and getPurchases then throws, so
     * callers must wait for readiness.
     */
    public boolean isPendingPurchase(Product product) {
        if (isProductOwned(product)) return false;
        for (Purchase purchase : getPurchases(product)) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                return true;
            }
        }
        return false;
    }

    /**
     * A product is owned when it has a purchased purchase that has not expired, and a product
     * without a period never expires. For example, with a 30-day period, a purchase made 10 days
     * ago is owned, and one made 31 days ago is not.
     */
    public boolean isProductOwned(Product product) {
        if (!isReady()) {
            return false;
        }
        for (Purchase purchase : getPurchases(product)) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (!product.hasPeriod()) {
                return true;
            }
            long ptime = purchase.getPurchaseTime(); // when (purchase time)
            long period = (long)Math.ceil(product.getPeriodDays() * 24 * 60 * 60 * 1000); // how long (duration in milliseconds)
            if (System.currentTimeMillis() < ptime + period) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if Google Play Billing is ready
     */
    public boolean isReady() {
        // Depends only on the current client's live state and not on the ready flag.
        return billingClient != null && billingClient.isReady();
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void removeListener(PaidItemListener listener) {
        listeners.remove(listener);
    }

    public void setPollInterval(long milliseconds) {
        pollIntervalMs = milliseconds;
    }

    /**
     * When already ready, onReady is called at once on the caller's thread instead of through
     * dispatch.
     */
    public void addListener(PaidItemListener listener) {
        listeners.add(listener);
        if (ready) {
            listener.onReady(this);
        }
    }

    /**
     * Connect to Google Play Billing. Listeners can be notified after.
     */
    public synchronized void connect() {
        if (billingClient != null) {
            disconnect();
            billingClient = null;
        }
        Activity ref = getActivity();
        if (ref == null) {
            return;
        }
        log("Connecting...");
        billingClient = BillingClient.newBuilder(ref)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
        startPolling();
    }
}
