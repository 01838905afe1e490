/*
 * Deserializes a JSON string into one given class through Gson, passing a hand-made
 * ParameterizedType instead of the plain class.
 */
package com.valmelin.live.weather.forecast.widget.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonHelper {


  /**
   * Transforme une chaine de caractère json en objet.
   */
  public static <T> T fromJson(String json, Class<T> classOfT) {
    // Returns null for null input and for malformed JSON. Other Gson exceptions propagate to the
    // caller.
    if (json == null) {
      return null;
    }
    try {
      ParameterizedType parameterizedType = new ParameterizedClassType(classOfT);
      return new Gson().fromJson(json, parameterizedType);
    } catch (JsonSyntaxException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Classe definissant l'objet a isoler dans la chaine de caractère json
   */
  public static class ParameterizedClassType<T> implements ParameterizedType {
    private Class<T> rawClass;

    public ParameterizedClassType(Class<T> rawClass) {
      this.rawClass = rawClass;
    }

    @Override
    public Type[] getActualTypeArguments() {
      return new Type[] {rawClass};
    }

    @Override
    public Type getRawType() {
      return rawClass;
    }

    @Override
    public Type getOwnerType() {
      return null;
    }
  }
}
