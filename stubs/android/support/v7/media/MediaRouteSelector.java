/* Stand-in for the Support Library's mediarouter-v7 (not served by any registry): routes to the stand-in Cast TVs of standin.tv.StandInTv. */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/** The kinds of routes an app wants, by control category. */
public final class MediaRouteSelector {
    private final List<String> categories;

    private MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
