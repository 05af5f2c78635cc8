// Stand-in for an outside server, for runs and tests on this machine: the manifest transforming
// API of standin.LocalServer (/api/transform?s=<MPD URL>). It fetches the DASH MPD at s, lists each
// initialisation and segment file it names as a relocation {src: absolute URL, dest: path under
// media/}, and rewrites the MPD so that every Representation reaches its files by a relative BaseURL.
package standin;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ManifestTransformer {
    private static final Pattern IDENTIFIER = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time|)(?:%0(\\d+)d)?\\$");

    private final String mpdDir;
    private final Map<String, String> relocations = new LinkedHashMap<>();

    private ManifestTransformer(String mpdUrl) {
        mpdDir = mpdUrl.substring(0, mpdUrl.split("[?#]")[0].lastIndexOf('/') + 1);
    }

    /** The JSON answer for the MPD at s; a missing MPD throws FileNotFoundException. */
    static String transform(String s) throws Exception {
        Document doc;
        try (InputStream in = new URL(s).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        }
        ManifestTransformer transformer = new ManifestTransformer(s);
        String body = transformer.rewrite(doc);
        StringBuilder json = new StringBuilder("{\"meta\":{\"count\":").append(transformer.relocations.size())
                .append("},\"request\":{\"src\":").append(quote(s)).append("},\"relocations\":[");
        for (Map.Entry<String, String> entry : transformer.relocations.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"src\":").append(quote(entry.getKey()))
                    .append(",\"dest\":").append(quote(entry.getValue())).append('}');
        }
        return json.append("],\"content\":{\"body\":").append(quote(body)).append("}}").toString();
    }

    static byte[] error(String message) {
        return ("{\"error\":" + quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private String rewrite(Document doc) throws Exception {
        Element mpd = doc.getDocumentElement();
        String mpdBase = resolve(mpdDir, mpd);
        long total = millis(mpd.getAttribute("mediaPresentationDuration"));
        Map<Element, String> bases = new LinkedHashMap<>();
        for (Element period : children(mpd, "Period")) {
            String periodBase = resolve(mpdBase, period);
            long duration = period.hasAttribute("duration") ? millis(period.getAttribute("duration")) : total - millis(period.getAttribute("start"));
            for (Element set : children(period, "AdaptationSet")) {
                String setBase = resolve(periodBase, set);
                for (Element rep : children(set, "Representation")) {
                    String base = resolve(setBase, rep);
                    relocate(base, rep, new Element[]{rep, set, period}, duration);
                    bases.put(rep, relative(base));
                }
            }
        }
        NodeList old = doc.getElementsByTagNameNS("*", "BaseURL");
        for (int i = old.getLength() - 1; i >= 0; i--) {
            old.item(i).getParentNode().removeChild(old.item(i));
        }
        for (Map.Entry<Element, String> entry : bases.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                Element baseUrl = doc.createElementNS(entry.getKey().getNamespaceURI(), "BaseURL");
                baseUrl.setTextContent(entry.getValue());
                entry.getKey().insertBefore(baseUrl, entry.getKey().getFirstChild());
            }
        }
        for (String attribute : new String[]{"media", "initialization", "sourceURL"}) {
            NodeList all = doc.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                if (element.getAttribute(attribute).contains("://")) {
                    element.setAttribute(attribute, relative(element.getAttribute(attribute)));
                }
            }
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** Adds the files of one Representation: SegmentTemplate, SegmentList, or the BaseURL itself. */
    private void relocate(String base, Element rep, Element[] levels, long durationMillis) {
        String id = rep.getAttribute("id");
        String bandwidth = rep.getAttribute("bandwidth");
        Element init = first(levels, "SegmentTemplate", "SegmentList", "SegmentBase");
        if (init != null && (init = child(init, "Initialization")) != null && init.hasAttribute("sourceURL")) {
            add(base, init.getAttribute("sourceURL"));
        }
        String media = attribute(levels, "SegmentTemplate", "media");
        Element template = first(levels, "SegmentTemplate");
        if (template != null) {
            String initialization = attribute(levels, "SegmentTemplate", "initialization");
            if (initialization != null) {
                add(base, fill(initialization, id, bandwidth, 0, 0));
            }
            long timescale = Long.parseLong(or(attribute(levels, "SegmentTemplate", "timescale"), "1"));
            long number = Long.parseLong(or(attribute(levels, "SegmentTemplate", "startNumber"), "1"));
            long end = durationMillis * timescale / 1000;
            Element timeline = child(template, "SegmentTimeline");
            if (timeline != null) {
                long time = 0;
                for (Element s : children(timeline, "S")) {
                    time = s.hasAttribute("t") ? Long.parseLong(s.getAttribute("t")) : time;
                    long d = Long.parseLong(s.getAttribute("d"));
                    long repeat = Long.parseLong(or(s.getAttribute("r"), "0"));
                    for (long k = 0; repeat < 0 ? time < end : k <= repeat; k++, time += d) {
                        add(base, fill(media, id, bandwidth, number++, time));
                    }
                }
            } else if (media != null) {
                long d = Long.parseLong(attribute(levels, "SegmentTemplate", "duration"));
                for (long time = 0; time < end; time += d) {
                    add(base, fill(media, id, bandwidth, number++, time));
                }
            }
        } else if (first(levels, "SegmentList") != null) {
            for (Element url : children(first(levels, "SegmentList"), "SegmentURL")) {
                add(base, url.getAttribute("media"));
            }
        } else {
            add(base, "");
        }
    }

    private void add(String base, String reference) {
        String url = reference.isEmpty() ? base : URI.create(base).resolve(reference).normalize().toString();
        if (!url.endsWith("/")) {
            relocations.put(url, URI.create(relative(url)).getPath());
        }
    }

    /** The path, relative to the rewritten MPD, that stands for an absolute URL (query dropped). */
    private String relative(String url) {
        String path = url.split("[?#]")[0];
        if (path.startsWith(mpdDir)) {
            return path.substring(mpdDir.length());
        }
        URI uri = URI.create(path);
        return uri.getHost() + (uri.getPort() < 0 ? "" : "_" + uri.getPort()) + uri.getRawPath();
    }

    private static String fill(String template, String id, String bandwidth, long number, long time) {
        Matcher m = IDENTIFIER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = name.isEmpty() ? "$" : name.equals("RepresentationID") ? id : name.equals("Bandwidth") ? bandwidth
                    : String.valueOf(name.equals("Number") ? number : time);
            if (m.group(2) != null && !name.equals("RepresentationID")) {
                value = String.format("%0" + m.group(2) + "d", Long.parseLong(value));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }

    private static String resolve(String base, Element element) {
        Element baseUrl = child(element, "BaseURL");
        return baseUrl == null ? base : URI.create(base).resolve(baseUrl.getTextContent().trim()).toString();
    }

    /** The nearest level's element of one of the names (Representation, then AdaptationSet, then Period). */
    private static Element first(Element[] levels, String... names) {
        for (Element level : levels) {
            for (String name : names) {
                if (child(level, name) != null) {
                    return child(level, name);
                }
            }
        }
        return null;
    }

    /** An attribute of the nearest level's element that has it: SegmentTemplate attributes inherit. */
    private static String attribute(Element[] levels, String name, String attribute) {
        for (Element level : levels) {
            Element element = child(level, name);
            if (element != null && element.hasAttribute(attribute)) {
                return element.getAttribute(attribute);
            }
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getLocalName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static long millis(String duration) throws Exception {
        return duration.isEmpty() ? 0 : DatatypeFactory.newDefaultInstance().newDuration(duration).getTimeInMillis(new Date(0));
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
