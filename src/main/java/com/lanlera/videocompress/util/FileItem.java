/*
 * Holds the name, size, modification time and selection flag of one listed file, and sorts lists
 * of them in place. sort maps an integer code to one of six comparator classes and passes it to
 * Collections.sort, which reorders the caller's list. Each comparator reads a single field, and
 * Collections.sort is stable, so items equal on that field keep their existing relative order.
 */
package com.lanlera.videocompress.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileItem implements Serializable {

    public String name;
    public long size;
    public long dateModified;
    /**
     * Starts false, and no comparator reads it, so sorting never depends on selection.
     */
    public boolean selected = false;

    /**
     * Codes come in pairs per field: 0 and 1 compare dateModified, 2 and 3 size, and 4 and 5 name.
     * The even code of each pair sorts descending and the odd one ascending, so 0 puts the newest
     * first.
     */
    public static void sort(List<? extends FileItem> files, int sort) {

        Comparator<FileItem> comparator = null;
        switch (sort) {

            case 0:
                comparator = new DateDescComparator();
                break;
            case 1:
                comparator = new DateAscComparator();
                break;
            case 2:
                comparator = new SizeDescComparator();
                break;
            case 3:
                comparator = new SizeAscComparator();
                break;
            case 4:
                comparator = new NameDescComparator();
                break;
            case 5:
                comparator = new NameAscComparator();
                break;
        }

        Collections.sort(files, comparator);
    }

    public static class NameAscComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem one, FileItem other) {

            // Case is ignored, so "a.mp4" comes before "B.mp4", where a plain compareTo would put
            // uppercase 'B' (66) ahead of 'a' (97).
            return one.name.compareToIgnoreCase(other.name);
        }
    }

    public static class NameDescComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem one, FileItem other) {

            // Swapping the arguments of NameAscComparator's call reverses the order without
            // negating the result.
            return other.name.compareToIgnoreCase(one.name);
        }
    }

    public static class SizeAscComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem one, FileItem other) {

            // Comparing the longs explicitly keeps the int result correct for any sizes, which
            // casting one.size - other.size to int would not, since that cast can overflow or flip
            // the sign.
            if (one.size > other.size) {

                return 1;

            } else if (one.size < other.size) {

                return -1;

            } else {

                return 0;
            }
        }
    }

    public static class SizeDescComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem one, FileItem other) {

            if (one.size > other.size) {

                return -1;

            } else if (one.size < other.size) {

                return 1;

            } else {

                return 0;
            }
        }
    }

    public static class DateAscComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem one, FileItem other) {

            if (one.dateModified > other.dateModified) {

                return 1;

            } else if (one.dateModified < other.dateModified) {

                return -1;

            } else {

                return 0;
            }
        }
    }

    public static class DateDescComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem one, FileItem other) {

            // A larger dateModified returns -1 and so sorts first, giving the newest-first order
            // of code 0.
            if (one.dateModified > other.dateModified) {

                return -1;

            } else if (one.dateModified < other.dateModified) {

                return 1;

            } else {

                return 0;
            }
        }
    }
}
