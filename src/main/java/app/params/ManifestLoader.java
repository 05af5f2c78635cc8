package app.params;

/**
 * The castle manifest: a JSON document that names the content, its media sources and metadata.
 */
public final class ManifestLoader {
    public String contentId;

    public final void setContentId(String json) {
        contentId = json;
    }

    public final String build() {
        return contentId;
    }
}
