package com.bridato.syncdrive.android.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.inject.Inject;

/**
 * Both methods are static. The injectable constructor only lets this class be supplied through
 * dependency injection.
 */
public class ObjectSerializer {

    @Inject
    public ObjectSerializer() {
    }
    /**
     * Serializes an object to a byte array with Java serialization.
     *
     * @throws IOException
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The constructor writes the serialization stream header, so the returned bytes start with
        // it.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(bos);
        objectOutputStream.writeObject(obj);
        return bos.toByteArray();
    }

    /**
     * Reads an object back from bytes written by {@link #serialize(Object)}.
     *
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        // Fails with ClassNotFoundException when the stored object's class is not loadable here.
        // The data is expected to come from serialize().
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = new ObjectInputStream(bis);
        return objectInputStream.readObject();
    }
}
