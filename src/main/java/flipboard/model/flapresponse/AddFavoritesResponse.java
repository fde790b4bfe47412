package flipboard.model.flapresponse;

/** The favorites after an add, as getCarouselFavorites returns them. */
public class AddFavoritesResponse extends FavoritesResponse {
}
