// Stand-in for the game server's API: a codec built field by field; here it decodes a key/value map into a new T.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    /** A new T with each field whose key is in the map set from its decoded text. */
    public T decode(Map<String, String> data) {
        T value = factory.get();
        for (Field<T, ?> f : fields) {
            String text = data.get(f.codec.getKey());
            if (text != null) f.set(value, text);
        }
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> codec, BiConsumer<T, F> setter) {
        void set(T target, String text) {
            setter.accept(target, codec.getCodec().decode(text));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(codec, setter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, List.copyOf(fields));
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> builder, Field<T, F> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }
}
