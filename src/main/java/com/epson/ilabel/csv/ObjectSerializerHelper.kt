/*
 * Converts a Serializable to text and back. objectToString writes the object with Java
 * serialization into a byte buffer and Base64-encodes it with DEFAULT flags. stringToObject
 * decodes with the same flags and deserializes. Both print the stack trace and return null when
 * one of the caught exceptions occurs.
 */
package com.epson.ilabel.csv

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

object ObjectSerializerHelper {

    fun objectToString(data: Serializable): String? {
        var encodedObject:String? = null
        try {
            val baos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(baos)
            oos.writeObject(data)
            // The stream is closed before toByteArray so that its buffered data is flushed into
            // baos.
            oos.close()

            encodedObject = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return encodedObject
    }

    fun stringToObject(string: String): Serializable? {
       var serObj: Serializable? = null
        try {
            val objBytes = Base64.decode(string, Base64.DEFAULT)
            val bais = ByteArrayInputStream(objBytes)
            val ois = ObjectInputStream(bais)
            // A ClassNotFoundException arises when the stored class is not on the classpath, and
            // it yields null, as a failed cast does.
            serObj = ois.readObject() as Serializable
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return serObj
    }
}
