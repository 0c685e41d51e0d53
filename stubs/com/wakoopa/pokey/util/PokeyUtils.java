/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served: rules on the
 * participant tags, a comma-separated list such as "digital,audio".
 */
package com.wakoopa.pokey.util;

public class PokeyUtils {
    public static class Factory {
        /**
         * Old tags were separated by slashes; "digital/audio" becomes "digital,audio".
         */
        public static String replaceSlashByCommaInTagString(String tags) {
            return tags == null ? null : tags.replace('/', ',');
        }

        /**
         * A participant without tags is metered digitally, as is one with a "digital" tag.
         */
        public static boolean isDigitalMeteringEnabledInTags(String tags) {
            return tags == null || tags.trim().isEmpty() || hasTag(tags, "digital");
        }

        public static boolean isAudioTrackingEnabledInTags(String tags) {
            return tags != null && hasTag(tags, "audio");
        }

        private static boolean hasTag(String tags, String tag) {
            for (String each : tags.split(",")) {
                if (each.trim().equalsIgnoreCase(tag)) {
                    return true;
                }
            }
            return false;
        }
    }
}
