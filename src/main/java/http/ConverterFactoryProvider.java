package http;

import app.json.JsonHelper;
import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/** The main API's JSON converter, on the app's Gson. */
public final class ConverterFactoryProvider {
    public static Converter.Factory provide() {
        return GsonConverterFactory.create(JsonHelper.getGson());
    }
}
