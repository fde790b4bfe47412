package flipboard.model.flapresponse;

/**
 * The reply to an add: on success the favorites as getCarouselFavorites returns them; on failure
 * the server's list in favorites, and maxReached when the home favorites are full.
 */
public class AddFavoritesResponse extends FavoritesResponse {
    public FavoritesResponse favorites;
    public boolean maxReached;
}
