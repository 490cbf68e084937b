/*
 * Models a HAL link as one of two kinds, simple (rel, href, templated) or full (with a string
 * property map), and builds it through create. The varargs and Java-map forms convert their input
 * into an insertion-ordered map and pass it to the map form. That form works out the templated
 * flag from the href and picks the kind: empty properties give a simple link, any others a full
 * one.
 */
package com.milevo.halbuilder5;

import io.vavr.collection.LinkedHashMap;

import java.util.regex.Pattern;

/**
 * Callers read a link only through match, which hands its parts to the Cases method for its kind.
 */
public abstract class Link {
  /** An RFC 6570 URI template expression, such as {id} or {?q,page}. */
  private static final Pattern TEMPLATE_EXPRESSION = Pattern.compile("\\{[^{}]+\\}");

  /**
   * Only full receives properties; a simple link has none to pass.
   */
  public interface Cases<R> {
    R simple(String rel, String href, Boolean templated);

    R full(
        String rel,
        String href,
        Boolean templated,
        io.vavr.collection.Map<String, String> properties);
  }

  public abstract <R> R match(Cases<R> cases);

  /**
   * @param properties key/value pairs, such as "title", "Orders", "type", "application/hal+json"
   */
  public static Link create(final String rel, final String href, final String... properties) {
    // An odd count such as ("title") can't be split into pairs and is rejected before any map is
    // built.
    if (properties.length % 2 != 0) {
      throw new IllegalArgumentException("properties must be key/value pairs, got " + properties.length + " strings");
    }
    io.vavr.collection.Map<String, String> pairs = LinkedHashMap.empty();
    // Strings go in order as key, value, key, value; if a key repeats, the later value replaces
    // the earlier one.
    for (int i = 0; i < properties.length; i += 2) {
      pairs = pairs.put(properties[i], properties[i + 1]);
    }
    return create(rel, href, pairs);
  }

  public static Link create(
      final String rel, final String href, final io.vavr.collection.Map<String, String> properties) {
    // Templated is true only when the href holds a braced expression with no nested braces, e.g.
    // "/orders{?q,page}" is true, "/orders/523" and "{}" are false; a null href gives false here.
    final Boolean templated = href != null && TEMPLATE_EXPRESSION.matcher(href).find();
    if (properties.isEmpty()) {
      return Links.simple0(rel, href, templated);
    }
    return Links.full0(rel, href, templated, properties);
  }

  public static Link create(
      final String rel, final String href, final java.util.Map<String, String> properties) {
    // The resulting map follows the Java map's iteration order.
    return create(rel, href, LinkedHashMap.ofAll(properties));
  }
}
