package com.teltetec.digipenkit;

/**
 * Compares dot-separated version numbers such as firmware revisions.
 */
class Version {

    /**
     * Compares part by part as numbers, so "2.10.0" is above "2.7.0". A missing or empty part
     * counts as 0, so an empty revision sorts below "2.7.0".
     *
     * @return below 0 when a is lower than b, 0 when equal, above 0 when a is higher
     */
    static Integer compare(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int result = Integer.compare(part(partsA, i), part(partsB, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Integer.parseInt(parts[index]) : 0;
    }
}
