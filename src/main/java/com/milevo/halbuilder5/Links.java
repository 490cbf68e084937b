/*
 * Builds, reads and rebuilds Link values. A Link has two shapes: Simple holds rel, href and
 * templated, and Full holds those plus a properties map. Lazy wraps a supplier and defers building
 * its link until first use. Every operation goes through Link.match, which calls the simple or
 * full method of a Cases visitor. LambdaCases turns two callbacks into such a visitor, and the
 * getters, the mod/set functions and both matcher families are all built on it. Matcher chains run
 * in a fixed order: give simple and then full for a total match, or give one case and finish with
 * otherwise, otherwiseNone or otherwiseLeft.
 */
package com.milevo.halbuilder5;

import io.vavr.Function1;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.function.Supplier;

public final class Links {
  /**
   * Callback for the Full shape, given every field including the properties map.
   */
  public interface FullMapper<R> {
    R full(
        String rel,
        String href,
        Boolean templated,
        io.vavr.collection.Map<String, String> properties);
  }

  /**
   * Callback for the Simple shape, which has no properties.
   */
  public interface SimpleMapper<R> {
    R simple(String rel, String href, Boolean templated);
  }

  private Links() {}

  /**
   * Each create overload forwards its arguments unchanged to Link.create and differs only in the
   * form the properties arrive in.
   */
  public static Link create(String rel, String href, String... properties) {
    return Link.create(rel, href, properties);
  }

  public static Link create(String rel, String href, io.vavr.collection.Map<String, String> properties) {
    return Link.create(rel, href, properties);
  }

  public static Link create(String rel, String href, java.util.Map<String, String> properties) {
    return Link.create(rel, href, properties);
  }

  /**
   * Neither callback is checked for null here, so a null callback fails only when a link of that
   * shape is matched.
   */
  public static <R> Link.Cases<R> cases(final SimpleMapper<R> simple, final FullMapper<R> full) {
    return new LambdaCases<>(simple, full);
  }

  /**
   * Checks the fields in order and throws NullPointerException naming the first null one, because
   * equals and hashCode in Simple dereference every field.
   */
  static Link simple0(final String rel, final String href, final Boolean templated) {
    if (rel == null) {
      throw new NullPointerException("rel must not be null");
    }
    if (href == null) {
      throw new NullPointerException("href must not be null");
    }
    if (templated == null) {
      throw new NullPointerException("templated must not be null");
    }
    return new Simple(rel, href, templated);
  }

  /**
   * Same checks as simple0, plus the properties map, which Full's equals and hashCode also
   * dereference.
   */
  static Link full0(
      final String rel,
      final String href,
      final Boolean templated,
      final io.vavr.collection.Map<String, String> properties) {
    if (rel == null) {
      throw new NullPointerException("rel must not be null");
    }
    if (href == null) {
      throw new NullPointerException("href must not be null");
    }
    if (templated == null) {
      throw new NullPointerException("templated must not be null");
    }
    if (properties == null) {
      throw new NullPointerException("properties must not be null");
    }
    return new Full(rel, href, templated, properties);
  }

  /**
   * The supplier is not called here; it first runs on the returned link's first match, equals or
   * hashCode.
   */
  public static Link lazy(final Supplier<Link> link) {
    return new Lazy(link);
  }

  /**
   * Returns the one shared start state, which has no fields; its chain ends in a reusable
   * Function1 rather than a result.
   */
  public static CasesMatchers.TotalMatcher_Simple cases() {
    return CasesMatchers.totalMatcher_Simple;
  }

  /**
   * Starts a chain bound to this one link; the finishing call matches it at once and returns the
   * result.
   */
  public static CaseOfMatchers.TotalMatcher_Simple caseOf(final Link self) {
    return new CaseOfMatchers.TotalMatcher_Simple(self);
  }

  /**
   * Getters are built once and reused, and each returns the same field for both shapes.
   */
  private static final Link.Cases<String> relGetter =
      cases((rel, href, templated) -> rel, (rel, href, templated, properties) -> rel);

  public static String getRel(final Link self) {
    return self.match(relGetter);
  }

  private static final Link.Cases<String> hrefGetter =
      cases((rel, href, templated) -> href, (rel, href, templated, properties) -> href);

  public static String getHref(final Link self) {
    return self.match(hrefGetter);
  }

  private static final Link.Cases<Boolean> templatedGetter =
      cases(
          (rel, href, templated) -> templated, (rel, href, templated, properties) -> templated);

  public static Boolean getTemplated(final Link self) {
    return self.match(templatedGetter);
  }

  /**
   * Yields None for a Simple link, and Some of the stored map for a Full link even when that map
   * is empty.
   */
  private static final Link.Cases<Option<io.vavr.collection.Map<String, String>>>
      propertiesGetter =
          cases(
              (rel, href, templated) -> Option.none(),
              (rel, href, templated, properties) -> Option.some(properties));

  /**
   * @return a generic collection of link properties, or None if this is a Simple link
   */
  public static Option<io.vavr.collection.Map<String, String>> getProperties(final Link self) {
    return self.match(propertiesGetter);
  }

  /**
   * Replaces the rel through modRel0 with a function that ignores the old value.
   */
  static Function1<Link, Link> setRel0(final String newRel) {
    return modRel0(given -> newRel);
  }

  /**
   * Rebuilds a link of the same shape with the modified rel and leaves the given link untouched.
   * The new value goes through simple0 or full0, so a modifier returning null throws when the
   * function is applied. Example: r -> r + "s" on Simple("item", "/a", false) gives
   * Simple("items", "/a", false).
   */
  static Function1<Link, Link> modRel0(final Function1<String, String> relMod) {
    final Link.Cases<Link> cases =
        cases(
            (rel, href, templated) -> simple0(relMod.apply(rel), href, templated),
            (rel, href, templated, properties) -> full0(relMod.apply(rel), href, templated, properties));
    return given -> given.match(cases);
  }

  static Function1<Link, Link> setHref0(final String newHref) {
    return modHref0(given -> newHref);
  }

  /**
   * Same pattern as modRel0, applied to href.
   */
  static Function1<Link, Link> modHref0(final Function1<String, String> hrefMod) {
    final Link.Cases<Link> cases =
        cases(
            (rel, href, templated) -> simple0(rel, hrefMod.apply(href), templated),
            (rel, href, templated, properties) -> full0(rel, hrefMod.apply(href), templated, properties));
    return given -> given.match(cases);
  }

  static Function1<Link, Link> setTemplated0(final Boolean newTemplated) {
    return modTemplated0(given -> newTemplated);
  }

  /**
   * Same pattern as modRel0, applied to templated; a null result throws in simple0 or full0.
   */
  static Function1<Link, Link> modTemplated0(final Function1<Boolean, Boolean> templatedMod) {
    final Link.Cases<Link> cases =
        cases(
            (rel, href, templated) -> simple0(rel, href, templatedMod.apply(templated)),
            (rel, href, templated, properties) -> full0(rel, href, templatedMod.apply(templated), properties));
    return given -> given.match(cases);
  }

  static Function1<Link, Link> setProperties0(
      final io.vavr.collection.Map<String, String> newProperties) {
    return modProperties0(given -> newProperties);
  }

  /**
   * Simple links are rebuilt as they are without calling propertiesMod, so setting properties
   * never turns a Simple link into a Full one.
   */
  static Function1<Link, Link> modProperties0(
      final Function1<io.vavr.collection.Map<String, String>, io.vavr.collection.Map<String, String>>
          propertiesMod) {
    final Link.Cases<Link> cases =
        cases(
            Links::simple0,
            (rel, href, templated, properties) ->
                full0(rel, href, templated, propertiesMod.apply(properties)));
    return given -> given.match(cases);
  }

  /**
   * Matchers here carry no link and end in a Function1<Link, R> that can be applied to many links.
   */
  public static class CasesMatchers {
    private CasesMatchers() {}

    private static final TotalMatcher_Simple totalMatcher_Simple =
        new TotalMatcher_Simple();

    public static final class TotalMatcher_Simple {
      TotalMatcher_Simple() {}

      /**
       * After simple, the chain is finished either by full on TotalMatcher_Full or by an otherwise
       * method inherited from PartialMatcher.
       */
      public final <R> TotalMatcher_Full<R> simple(final SimpleMapper<R> simple) {
        return new TotalMatcher_Full<R>(simple);
      }

      /**
       * Underscore variants take a constant instead of a callback and return that same value on
       * every match.
       */
      public final <R> TotalMatcher_Full<R> simple_(final R simple) {
        return simple((rel, href, templated) -> simple);
      }

      /**
       * Starting with full leaves the simple slot null, so only the partial finishing methods
       * remain.
       */
      public final <R> PartialMatcher<R> full(final FullMapper<R> full) {
        return new PartialMatcher<R>(null, full);
      }

      public final <R> PartialMatcher<R> full_(final R full) {
        return full((rel, href, templated, properties) -> full);
      }
    }

    /**
     * A null mapper marks a case that was not given; each finishing method fills the null slots
     * with its own fallback.
     */
    public static class PartialMatcher<R> {
      private final SimpleMapper<R> simple;

      private final FullMapper<R> full;

      PartialMatcher(final SimpleMapper<R> simple, final FullMapper<R> full) {
        this.simple = simple;
        this.full = full;
      }

      /**
       * The supplier runs on every match of an unhandled shape, not once when the function is
       * built.
       */
      public final Function1<Link, R> otherwise(final Supplier<R> otherwise) {
        final Link.Cases<R> cases =
            cases(
                simple != null ? simple : (rel, href, templated) -> otherwise.get(),
                full != null ? full : (rel, href, templated, properties) -> otherwise.get());
        return given -> given.match(cases);
      }

      public final Function1<Link, R> otherwise_(final R otherwise) {
        return otherwise(() -> otherwise);
      }

      /**
       * Handled shapes give Some of the mapper's result, and unhandled shapes give None.
       */
      public final Function1<Link, Option<R>> otherwiseNone() {
        final Link.Cases<Option<R>> cases =
            cases(
                simple != null
                    ? ((rel, href, templated) -> Option.some(simple.simple(rel, href, templated)))
                    : (rel, href, templated) -> Option.none(),
                full != null
                    ? (rel, href, templated, properties) ->
                        Option.some(full.full(rel, href, templated, properties))
                    : (rel, href, templated, properties) -> Option.none());
        return given -> given.match(cases);
      }

      /**
       * Handled shapes give Right; unhandled shapes call the supplier on each match and give Left.
       */
      public final <L> Function1<Link, Either<L, R>> otherwiseLeft(final Supplier<L> left) {
        final Link.Cases<Either<L, R>> cases =
            cases(
                simple != null
                    ? (rel, href, templated) -> Either.right(simple.simple(rel, href, templated))
                    : (rel, href, templated) -> Either.left(left.get()),
                full != null
                    ? (rel, href, templated, properties) ->
                        Either.right(full.full(rel, href, templated, properties))
                    : (rel, href, templated, properties) -> Either.left(left.get()));
        return given -> given.match(cases);
      }

      public final <L> Function1<Link, Either<L, R>> otherwiseLeft_(final L left) {
        return otherwiseLeft(() -> left);
      }
    }

    /**
     * Reached only through simple, so the full slot starts null and full() supplies it to complete
     * a total match.
     */
    public static final class TotalMatcher_Full<R>
        extends
          PartialMatcher<R> {
      TotalMatcher_Full(final SimpleMapper<R> simple) {
        super(simple, null);
      }

      public final Function1<Link, R> full(final FullMapper<R> full) {
        // Reads the private simple field of PartialMatcher, which is allowed because both classes
        // are nested in Links.
        final Link.Cases<R> cases = Links.cases(super.simple, full);
        return given -> given.match(cases);
      }

      public final Function1<Link, R> full_(final R full) {
        return full((rel, href, templated, properties) -> full);
      }
    }
  }

  /**
   * Mirrors CasesMatchers, but each matcher holds the link, so finishing methods return the result
   * directly instead of a function.
   */
  public static class CaseOfMatchers {
    private CaseOfMatchers() {}

    public static final class TotalMatcher_Simple {
      private final Link _link;

      TotalMatcher_Simple(final Link _link) {
        this._link = _link;
      }

      public final <R> TotalMatcher_Full<R> simple(final SimpleMapper<R> simple) {
        return new TotalMatcher_Full<R>(_link, simple);
      }

      public final <R> TotalMatcher_Full<R> simple_(final R simple) {
        return simple((rel, href, templated) -> simple);
      }

      public final <R> PartialMatcher<R> full(final FullMapper<R> full) {
        return new PartialMatcher<R>(_link, null, full);
      }

      public final <R> PartialMatcher<R> full_(final R full) {
        return full((rel, href, templated, properties) -> full);
      }
    }

    public static class PartialMatcher<R> {
      /**
       * The link captured by caseOf; it is matched only when a finishing method is called.
       */
      private final Link _link;

      private final SimpleMapper<R> simple;

      private final FullMapper<R> full;

      PartialMatcher(final Link _link, final SimpleMapper<R> simple, final FullMapper<R> full) {
        this._link = _link;
        this.simple = simple;
        this.full = full;
      }

      /**
       * The supplier is called only if the captured link's shape has no mapper.
       */
      public final R otherwise(final Supplier<R> otherwise) {
        final Link.Cases<R> cases =
            cases(
                simple != null ? simple : (rel, href, templated) -> otherwise.get(),
                full != null ? full : (rel, href, templated, properties) -> otherwise.get());
        return _link.match(cases);
      }

      public final R otherwise_(final R otherwise) {
        return otherwise(() -> otherwise);
      }

      /**
       * Wraps a handled result in Some; an unhandled shape gives None.
       */
      public final Option<R> otherwiseNone() {
        final Link.Cases<Option<R>> cases =
            cases(
                simple != null
                    ? ((rel, href, templated) -> Option.some(simple.simple(rel, href, templated)))
                    : (rel, href, templated) -> Option.none(),
                full != null
                    ? (rel, href, templated, properties) ->
                        Option.some(full.full(rel, href, templated, properties))
                    : (rel, href, templated, properties) -> Option.none());
        return _link.match(cases);
      }

      /**
       * The supplier runs only when the captured link's shape is unhandled.
       */
      public final <L> Either<L, R> otherwiseLeft(final Supplier<L> left) {
        final Link.Cases<Either<L, R>> cases =
            cases(
                simple != null
                    ? (rel, href, templated) -> Either.right(simple.simple(rel, href, templated))
                    : (rel, href, templated) -> Either.left(left.get()),
                full != null
                    ? (rel, href, templated, properties) ->
                        Either.right(full.full(rel, href, templated, properties))
                    : (rel, href, templated, properties) -> Either.left(left.get()));
        return _link.match(cases);
      }

      public final <L> Either<L, R> otherwiseLeft_(final L left) {
        return otherwiseLeft(() -> left);
      }
    }

    public static final class TotalMatcher_Full<R>
        extends
          PartialMatcher<R> {
      /**
       * Leaves the full slot null until full() provides it.
       */
      TotalMatcher_Full(final Link _link, final SimpleMapper<R> simple) {
        super(_link, simple, null);
      }

      public final R full(final FullMapper<R> full) {
        final Link.Cases<R> cases = Links.cases(super.simple, full);
        return super._link.match(cases);
      }

      public final R full_(final R full) {
        return full((rel, href, templated, properties) -> full);
      }
    }
  }

  /**
   * Adapts two callbacks to Link.Cases by forwarding each method to the callback for the same
   * shape.
   */
  private static final class LambdaCases<R> implements Link.Cases<R> {

    private final SimpleMapper<R> simple;

    private final FullMapper<R> full;

    LambdaCases(final SimpleMapper<R> simple, final FullMapper<R> full) {
      this.simple = simple;
      this.full = full;
    }

    @Override
    public R simple(final String rel, final String href, final Boolean templated) {
      return simple.simple(rel, href, templated);
    }

    @Override
    public R full(
        final String rel,
        final String href,
        final Boolean templated,
        final io.vavr.collection.Map<String, String> properties) {
      return full.full(rel, href, templated, properties);
    }
  }

  /**
   * Full shape; match passes all four fields to cases.full.
   */
  private static final class Full extends Link {

    private final String rel;

    private final String href;

    private final Boolean templated;

    private final io.vavr.collection.Map<String, String> properties;

    Full(
        final String rel,
        final String href,
        final Boolean templated,
        final io.vavr.collection.Map<String, String> properties) {
      this.rel = rel;
      this.href = href;
      this.templated = templated;
      this.properties = properties;
    }

    @Override
    public <R> R match(final Cases<R> cases) {
      return cases.full(rel, href, templated, properties);
    }

    @Override
    public boolean equals(final Object o) {
      // Equal only to a Link that matches as Full with equal rel, href, templated and properties.
      // A Simple link with the same three fields is never equal. Because the test uses match,
      // comparing with a Lazy link forces its evaluation.
      return o instanceof Link
          && ((Link) o)
              .match(
                  Links.cases(
                      (rel, href, templated) -> false,
                      (rel, href, templated, properties) ->
                          this.rel.equals(rel)
                              && this.href.equals(href)
                              && this.templated.equals(templated)
                              && this.properties.equals(properties)));
    }

    @Override
    public int hashCode() {
      // Folds the field hashes with multiplier 29, with int overflow wrapping. For field hashes a,
      // b, c, d the result is 29^4 + 29^3·a + 29^2·b + 29·c + d, where 29^4 = 707281.
      int result = 1;
      result = result * 29 + this.rel.hashCode();
      result = result * 29 + this.href.hashCode();
      result = result * 29 + this.templated.hashCode();
      result = result * 29 + this.properties.hashCode();
      return result;
    }
  }

  private static final class Lazy extends Link {
    /**
     * Null once evaluated. Being volatile, it lets match read it without locking: evaluation is
     * written before expression is set to null, so a thread that sees null also sees the result.
     */
    private volatile Supplier<Link> expression;

    /**
     * Set under the lock in _evaluate; read directly only after expression has been seen as null.
     */
    private Link evaluation;

    Lazy(final Supplier<Link> expression) {
      this.expression = expression;
    }

    /**
     * Synchronized so that racing threads run the supplier at most once; a later caller finds
     * expression null and returns the stored link. If the supplier throws, expression stays set
     * and the next call tries again.
     */
    private synchronized Link _evaluate() {
      final Supplier<Link> expression = this.expression;
      if (expression != null) {
        evaluation = expression.get();
        this.expression = null;
      }
      return evaluation;
    }

    @Override
    public <R> R match(final Link.Cases<R> cases) {
      // Fast path that skips the lock once the link has been evaluated.
      if (expression == null) {
        return evaluation.match(cases);
      }
      return _evaluate().match(cases);
    }

    @Override
    public boolean equals(final Object o) {
      // Defers to the evaluated link, so a Lazy link equals whatever its evaluation equals;
      // hashCode defers the same way so the two stay consistent.
      if (expression == null) {
        return evaluation.equals(o);
      }
      return _evaluate().equals(o);
    }

    @Override
    public int hashCode() {
      if (expression == null) {
        return evaluation.hashCode();
      }
      return _evaluate().hashCode();
    }
  }

  /**
   * Simple shape; match passes its three fields to cases.simple.
   */
  private static final class Simple extends Link {
    private final String rel;

    private final String href;

    private final Boolean templated;

    Simple(final String rel, final String href, final Boolean templated) {
      this.rel = rel;
      this.href = href;
      this.templated = templated;
    }

    @Override
    public <R> R match(final Cases<R> cases) {
      return cases.simple(rel, href, templated);
    }

    @Override
    public boolean equals(final Object o) {
      // Equal only to a Link that matches as Simple with equal fields; any Full link gives false
      // even when rel, href and templated agree.
      return o instanceof Link
          && ((Link) o)
              .match(
                  Links.cases(
                      (rel, href, templated) ->
                          this.rel.equals(rel)
                              && this.href.equals(href)
                              && this.templated.equals(templated),
                      (rel, href, templated, properties) -> false));
    }

    @Override
    public int hashCode() {
      // Folds the three field hashes with multiplier 23: for hashes a, b, c the result is 23^3 +
      // 23^2·a + 23·b + c, where 23^3 = 12167.
      int result = 1;
      result = result * 23 + this.rel.hashCode();
      result = result * 23 + this.href.hashCode();
      result = result * 23 + this.templated.hashCode();
      return result;
    }
  }
}
