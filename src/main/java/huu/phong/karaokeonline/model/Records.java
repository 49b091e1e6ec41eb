/*
 * Holds one page of records plus the value for requesting the next page.
 */
package huu.phong.karaokeonline.model;

import java.util.List;

public class Records {
    public List<Record> records;
    public String nextPage;
}
