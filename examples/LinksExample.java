/*
 * Builds two links, prints their parts, and shows the three ways to act on a link's kind: a
 * reusable function from cases(), a one-off match from caseOf(), and a lazy link whose supplier
 * runs only when the link is first read.
 */
import com.milevo.halbuilder5.Link;
import com.milevo.halbuilder5.Links;
import io.vavr.Function1;

/** Run from the project root: see README.md. */
public class LinksExample {
  public static void main(final String[] args) {
    final Link self = Links.create("self", "/orders/523");
    // The href holds a template expression, so templated comes out true, and the four trailing
    // strings become two properties.
    final Link find = Links.create("find", "/orders{?q,page}", "title", "Find orders", "type", "application/hal+json");

    System.out.println("self: rel=" + Links.getRel(self) + " href=" + Links.getHref(self)
        + " templated=" + Links.getTemplated(self) + " properties=" + Links.getProperties(self));
    System.out.println("find: rel=" + Links.getRel(find) + " href=" + Links.getHref(find)
        + " templated=" + Links.getTemplated(find) + " properties=" + Links.getProperties(find));

    // The function is only complete once both handlers are given; it can then be applied to any
    // number of links.
    final Function1<Link, String> describe = Links.cases()
        .simple((rel, href, templated) -> "simple link to " + href)
        .full((rel, href, templated, properties) -> "full link titled " + properties.get("title").getOrElse("?"));
    System.out.println("cases(): " + describe.apply(self) + "; " + describe.apply(find));

    // caseOf matches this one link at once; otherwise_ supplies the result for a link that isn't
    // full.
    System.out.println("caseOf(find): " + Links.caseOf(find)
        .full((rel, href, templated, properties) -> properties.size() + " properties")
        .otherwise_("not a full link"));

    // The supplier doesn't run here, so "lazy: created" prints before "lazy: supplier runs now".
    final Link lazy = Links.lazy(() -> {
      System.out.println("lazy: supplier runs now");
      return Links.create("next", "/orders?page=2");
    });
    System.out.println("lazy: created");
    // Reading the href forces the supplier, and equals then compares by value with a link created
    // eagerly.
    System.out.println("lazy: href=" + Links.getHref(lazy) + " equals an eager copy: "
        + lazy.equals(Links.create("next", "/orders?page=2")));
  }
}
