// Stand-in for the SDK's advert: the ad service behind it is not rebuilt here; see README.
package games.my.mrgs.advertising;

/** One advert placement; the adapter only keeps it. */
public interface MRGSAdvert {
}
