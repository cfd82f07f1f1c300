/*
 * Groups string keys for awesome bar facts in two singleton holders, one naming items and the
 * other metadata keys.
 */
package mozilla.components.browser.awesomebar.facts;

public final class BrowserAwesomeBarFacts {

    public static final class Items {
        public static final String PROVIDER_DURATION = "provider_duration";
        public static final Items INSTANCE = new Items();

        /**
         * Private constructor keeps INSTANCE the only Items object.
         */
        private Items() {
        }
    }

    public static final class MetadataKeys {
        public static final String DURATION_PAIR = "duration_pair";
        public static final MetadataKeys INSTANCE = new MetadataKeys();

        private MetadataKeys() {
        }
    }
}
