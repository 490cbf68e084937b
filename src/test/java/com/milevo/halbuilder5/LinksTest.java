/*
 * Tests the public Links API around Link: creation in its three forms, reading parts, complete and
 * partial matching, value equality, the lazy link, and the set/mod functions. Two shared links,
 * one simple and one full, plus the reusable kind function, serve most tests, so a change to how
 * links are built or matched shows up across many of them.
 */
package com.milevo.halbuilder5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vavr.Function1;
import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LinksTest {
  private final Link simple = Links.create("self", "/orders/523");
  /**
   * One key/value pair is enough to make this link full.
   */
  private final Link full = Links.create("find", "/orders{?q,page}", "title", "Find");

  /**
   * Shared by several tests; it names the kind and rel, such as "simple self".
   */
  private final Function1<Link, String> kind =
      Links.cases().simple((rel, href, templated) -> "simple " + rel)
          .full((rel, href, templated, properties) -> "full " + rel);

  @Test
  void createsSimpleLinkWithoutPropertiesAndFullLinkWithThem() {
    assertEquals("simple self", kind.apply(simple));
    assertEquals("full find", kind.apply(full));
    // The vavr-map and Java-map forms must give the same kind as the varargs form.
    assertEquals("full find", kind.apply(Links.create("find", "/orders", HashMap.of("title", "Find"))));
    assertEquals("full find", kind.apply(Links.create("find", "/orders", Collections.singletonMap("title", "Find"))));
  }

  @Test
  void readsLinkParts() {
    assertEquals("find", Links.getRel(full));
    assertEquals("/orders{?q,page}", Links.getHref(full));
    assertTrue(Links.getTemplated(full));
    // getProperties gives Option.none for a simple link; for a full link, the stored map compares
    // equal to a vavr HashMap with the same pairs.
    assertEquals(Option.some(HashMap.of("title", "Find")), Links.getProperties(full));
    assertEquals(Option.none(), Links.getProperties(simple));
  }

  @Test
  void handlesBothKindsWithOneHandler() {
    final Link.Cases<String> hrefs =
        Links.cases((rel, href, templated) -> "s:" + href, (rel, href, templated, properties) -> "f:" + properties);
    assertEquals("s:/orders/523", simple.match(hrefs));
    // The printed form shows that the varargs pairs are stored in a LinkedHashMap.
    assertEquals("f:LinkedHashMap((title, Find))", full.match(hrefs));
  }

  @Test
  void buildsReusableMatchingFunction() {
    // simple_ and full_ take fixed results instead of handlers.
    final Function1<Link, Integer> constant = Links.cases().simple_(1).full_(2);
    assertEquals(1, constant.apply(simple));
    assertEquals(2, constant.apply(full));
    assertEquals("simple self", kind.apply(simple));
  }

  @Test
  void matchesOneGivenLink() {
    // "/orders/" is 8 characters, so substring(8) of "/orders/523" leaves "523".
    assertEquals("523", Links.caseOf(simple).simple((rel, href, templated) -> href.substring(8)).full_("full"));
    assertEquals("full", Links.caseOf(full).simple_("simple").full((rel, href, templated, properties) -> "full"));
  }

  @Test
  void lazyLinkRunsSupplierOnceAtFirstUseAndActsAsItsLink() {
    final AtomicInteger runs = new AtomicInteger();
    // The counter records how often the supplier runs.
    final Link lazy = Links.lazy(() -> {
      runs.incrementAndGet();
      return Links.create("self", "/orders/523");
    });
    // Creating the lazy link must not run the supplier.
    assertEquals(0, runs.get());
    assertEquals("simple self", kind.apply(lazy));
    assertEquals(simple, lazy);
    assertEquals(simple.hashCode(), lazy.hashCode());
    // Matching, equals and hashCode together still ran the supplier only once.
    assertEquals(1, runs.get());
  }

  @Test
  void comparesLinksByValue() {
    assertEquals(Links.create("self", "/orders/523"), simple);
    assertEquals(Links.create("self", "/orders/523").hashCode(), simple.hashCode());
    assertEquals(Links.create("find", "/orders{?q,page}", "title", "Find"), full);
    assertNotEquals(Links.create("find", "/orders{?q,page}", "title", "Other"), full);
    assertNotEquals(Links.create("self", "/orders/524"), simple);
  }

  @Test
  void changesOnePartAndKeepsTheKind() {
    // Each set/mod function returns a Link-to-Link function, so they chain with andThen; here the
    // full link stays full.
    final Link changedFull = Links.modRel0(rel -> rel + "2").andThen(Links.setHref0("/o"))
        .andThen(Links.modTemplated0(templated -> !templated))
        .andThen(Links.modProperties0(properties -> properties.put("type", "x"))).apply(full);
    // Templated flipped from true to false, which matches what create computes for "/o".
    assertEquals(Links.create("find2", "/o", "title", "Find", "type", "x"), changedFull);
    // On a simple link, setProperties0 leaves it simple with no properties, as the expected value
    // shows.
    final Link changedSimple = Links.setRel0("next").andThen(Links.modHref0(href -> href + "/{id}"))
        .andThen(Links.setTemplated0(true)).andThen(Links.setProperties0(HashMap.of("type", "x"))).apply(simple);
    assertEquals(Links.create("next", "/orders/523/{id}"), changedSimple);
    // On a full link the whole map is replaced, so "title" is gone.
    assertEquals(Option.some(HashMap.of("type", "x")),
        Links.getProperties(Links.setProperties0(HashMap.of("type", "x")).apply(full)));
  }

  @Test
  void templatedIsTrueOnlyWhenHrefHoldsTemplateExpression() {
    assertTrue(Links.getTemplated(Links.create("order", "/orders/{id}")));
    assertFalse(Links.getTemplated(simple));
  }

  @Test
  void threeCreateFormsGiveEqualLinksAndEmptyPropertiesGiveSimpleLink() {
    // The pairs go in title-then-type order, while the Java map is filled type-then-title, yet all
    // three links compare equal.
    final Link fromPairs = Links.create("find", "/orders", "title", "Find", "type", "x");
    assertEquals(fromPairs, Links.create("find", "/orders", HashMap.of("title", "Find", "type", "x")));
    final java.util.Map<String, String> javaMap = new java.util.HashMap<>();
    javaMap.put("type", "x");
    javaMap.put("title", "Find");
    assertEquals(fromPairs, Links.create("find", "/orders", javaMap));
    // Empty maps of either library give a simple link.
    assertEquals(simple, Links.create("self", "/orders/523", HashMap.empty()));
    assertEquals(simple, Links.create("self", "/orders/523", Collections.emptyMap()));
  }

  @Test
  void rejectsOddPropertyCountAndNullRelOrHref() {
    // One string is an odd count.
    assertThrows(IllegalArgumentException.class, () -> Links.create("find", "/orders", "title"));
    assertEquals("rel must not be null",
        assertThrows(NullPointerException.class, () -> Links.create(null, "/orders")).getMessage());
    assertEquals("href must not be null",
        assertThrows(NullPointerException.class, () -> Links.create("self", null)).getMessage());
    // The varargs form reports a null href with the same message as the two-argument form.
    assertEquals("href must not be null",
        assertThrows(NullPointerException.class, () -> Links.create("find", null, "title", "Find")).getMessage());
  }

  @Test
  void partialMatcherFallsToOtherwiseForTheUnhandledKind() {
    // With only the full handler given, the matcher needs an otherwise variant to give a complete
    // function.
    final Links.CasesMatchers.PartialMatcher<String> fullOnly =
        Links.cases().full((rel, href, templated, properties) -> "full");
    assertEquals("full", fullOnly.otherwise_("other").apply(full));
    assertEquals("other", fullOnly.otherwise(() -> "other").apply(simple));
    assertEquals(Option.some("full"), fullOnly.otherwiseNone().apply(full));
    assertEquals(Option.none(), fullOnly.otherwiseNone().apply(simple));
    // otherwiseLeft_ wraps the fallback in Either.left; a handled kind gives Either.right, as the
    // simpleOnly checks show.
    assertEquals(Either.left(0), fullOnly.otherwiseLeft_(0).apply(simple));
    final Links.CasesMatchers.PartialMatcher<String> simpleOnly =
        Links.cases().simple((rel, href, templated) -> "simple");
    assertEquals(Either.right("simple"), simpleOnly.otherwiseLeft(() -> 0).apply(simple));
    assertEquals(Either.left(0), simpleOnly.otherwiseLeft(() -> 0).apply(full));
    assertEquals(Option.none(), simpleOnly.otherwiseNone().apply(full));
  }

  @Test
  void caseOfPartialMatcherFallsToOtherwiseForTheUnhandledKind() {
    // The same otherwise variants on caseOf give the result directly instead of a function.
    assertEquals("other", Links.caseOf(simple).full_("full").otherwise(() -> "other"));
    assertEquals("full", Links.caseOf(full).full_("full").otherwise_("other"));
    assertEquals(Option.none(), Links.caseOf(full).simple_("simple").otherwiseNone());
    assertEquals(Option.some("simple"), Links.caseOf(simple).simple_("simple").otherwiseNone());
    assertEquals(Either.left(0), Links.caseOf(simple).full_("full").otherwiseLeft_(0));
    assertEquals(Either.right("full"), Links.caseOf(full).full_("full").otherwiseLeft(() -> 0));
  }

  @Test
  void simpleLinkNeverEqualsFullLinkWithSameRelAndHref() {
    // Same rel and href as simple, but one property makes it full.
    final Link fullSelf = Links.create("self", "/orders/523", "title", "Order");
    // Both directions are checked, so equals must agree whichever kind is the receiver.
    assertNotEquals(simple, fullSelf);
    assertNotEquals(fullSelf, simple);
  }
}
