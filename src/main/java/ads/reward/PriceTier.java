/*
 * Holds an ad unit id, one price value and an integer tier; the fields are public and mutable
 * despite the getters, and toString prints the price inside brackets.
 */
package ads.reward;

public class PriceTier {
    public String adUnitId;
    public double priceRange;
    public int tier;

    public PriceTier(String adUnitId, double priceRange, int tier) {
        this.adUnitId = adUnitId;
        this.priceRange = priceRange;
        this.tier = tier;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getPriceRange() {
        return priceRange;
    }

    public int getTier() {
        return tier;
    }

    @Override
    public String toString() {
        return "PriceTier{" +
                "tier=" + tier +
                ", adUnitId='" + adUnitId + '\'' +
                ", priceRange=[" + priceRange + "]" +
                '}';
    }
}
