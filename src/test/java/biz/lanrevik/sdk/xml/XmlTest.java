/*
 * Checks that the XML builders produce exact strings: escaping, list, empty and bare children,
 * indented output, and the Rss variant, whose children come from prepareToGenerate.
 */
package biz.lanrevik.sdk.xml;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class XmlTest {

	@Test
	public void simpleXmlWritesHeaderAttributesAndChildren() {
		SimpleXml root = new SimpleXml("root");
		root.addProperty("id", 5);
		root.addChild("name", "a < b & \"c\"");
		root.addChild("item", Arrays.asList("1", "2"));
		// An empty list writes no element at all, not even an empty tag.
		root.addChild("empty", Collections.emptyList());
		SimpleXml child = new SimpleXml("child");
		child.addProperty("note", "it's");
		root.addChild("children", child);
		// A child added without a name is written self-closed, as <bare/>.
		root.addChild(new SimpleXml("bare"));

		assertEquals(BaseXml.XML_HEADER + "<root id=\"5\" ><name>a &lt; b &amp; &quot;c&quot;</name><item>12</item>"
				+ "<children><child note=\"it&apos;s\" /></children><bare/></root>", root.generate());
		assertEquals(BaseXml.XML_HEADER + "<tag>value</tag>", new SimpleXml("tag", "value").generate());
	}

	@Test
	public void formatsAndKeepsContentAsXml() {
		SimpleXml root = new SimpleXml("root");
		root.setMainTag(false);
		SimpleXml child = new SimpleXml("child");
		child.setContent("<b>raw</b>");
		child.setContentAsXml(true);
		root.addChild(null, child);
		// No header is expected; raw content goes in unescaped and unindented, while other lines
		// use four spaces per level and CRLF.
		assertEquals("<root>\r\n    <child>\r\n<b>raw</b>    </child>\r\n</root>\r\n", root.generate(true));
	}

	@Test
	public void rssDropsTagsAndKeepsQuotes() {
		Rss item = new Rss("item") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void prepareToGenerate() {
				addChild("title", "<b>Tom's</b> \"news\" & more");
			}
		};
		// Markup becomes spaces, quotes stay literal and only & is escaped here.
		assertEquals("<item><title> Tom's  \"news\" &amp; more</title></item>", item.generate());
	}
}
