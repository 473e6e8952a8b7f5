/*
 * The base of billing products: a fixed sku, plus type, title, description and price that
 * subclasses fill in.
 */
package games.my.mrgs.billing;

/** A product as the app sees it. */
public abstract class MRGSBillingProduct {
    /**
     * May be null, as when BillingProduct reads product JSON that has no readable productId.
     */
    protected final String sku;
    /**
     * This field and the three after it are protected and set directly by subclasses such as
     * GoogleSkuProduct.fromSkuDetails; only type has a public setter.
     */
    protected String type;
    protected String title;
    protected String description;
    protected String price;

    protected MRGSBillingProduct(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The type given in the products request, such as "inapp", "subs" or "cons". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The price as the store shows it. */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, as in GoogleSkuProduct{sku=gems_100, type=inapp,
        // price=...}.
        return getClass().getSimpleName() + "{sku=" + sku + ", type=" + type + ", price=" + price + "}";
    }
}
