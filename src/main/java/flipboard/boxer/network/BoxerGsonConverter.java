package flipboard.boxer.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import flipboard.boxer.model.Item;

import java.lang.reflect.Type;

import retrofit.converter.GsonConverter;

/**
 * Retrofit converter whose Gson sends every Item through InitializationDeserializer, so each
 * parsed Item has had init() called.
 */
public class BoxerGsonConverter extends GsonConverter {

    /**
     * Has no adapters registered. The deserializer must parse with this instance; the converter's
     * own Gson would call the deserializer again and recurse without end.
     */
    static Gson GSON = new Gson();

    public BoxerGsonConverter() {
        super(createGson());
    }

    private static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Item.class, new InitializationDeserializer<Item>());
        return builder.create();
    }

    /** Deserializes with a plain Gson instance, then runs the result's own initialization. */
    static class InitializationDeserializer<T extends SelfInitialized>
            implements JsonDeserializer<T> {

        @Override public T deserialize(
                JsonElement json, Type type, JsonDeserializationContext typeDeserializer) {
            // The cast is unchecked; the type Gson passes in decides the runtime class.
            T objectInstance = (T) BoxerGsonConverter.GSON.fromJson(json, type);
            // init() runs only after every field has been filled.
            objectInstance.init();
            return objectInstance;
        }

    }

    /** Interface for any classes needing initialization from the Gson deserializer */
    public interface SelfInitialized {

        /** Trigger whatever initialization logic your implementation needs to run. */
        void init();
    }
}
