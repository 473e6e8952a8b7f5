// Stand-in for the SDK's advert factory: the ad service behind it is not rebuilt here; see README.
package games.my.mrgs.advertising;

public final class MRGSAdvertisingFactory {
    private MRGSAdvertisingFactory() {
    }

    /** A new advert each call. */
    public static MRGSAdvert createMRGSAdvertising(boolean isRewarded) {
        // Each call returns a new anonymous object, so no two calls share an advert and nothing is
        // kept.
        return new MRGSAdvert() {
        };
    }
}
