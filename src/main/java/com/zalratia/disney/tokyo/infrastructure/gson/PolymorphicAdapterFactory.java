package com.zalratia.disney.tokyo.infrastructure.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

/**
 * Reads and writes a base type and its registered subtypes, told apart by a label field
 * (gson-extras' RuntimeTypeAdapterFactory).
 */
public class PolymorphicAdapterFactory<T> implements TypeAdapterFactory {
    private final RuntimeTypeAdapterFactory<T> delegate;

    private PolymorphicAdapterFactory(RuntimeTypeAdapterFactory<T> delegate) {
        this.delegate = delegate;
    }

    /**
     * @param maintainType true when the label field is a field of the classes themselves, so it is
     *                     written and read with the other fields.
     */
    public static <T> PolymorphicAdapterFactory<T> of(Class<T> baseType, String typeFieldName, boolean maintainType) {
        return new PolymorphicAdapterFactory<>(RuntimeTypeAdapterFactory.of(baseType, typeFieldName, maintainType));
    }

    public PolymorphicAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        delegate.registerSubtype(type, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        return delegate.create(gson, type);
    }
}
