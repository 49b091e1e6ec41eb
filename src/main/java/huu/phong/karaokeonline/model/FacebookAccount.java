/*
 * Plain holder for account fields: id, name, email, link and gender.
 */
package huu.phong.karaokeonline.model;

public class FacebookAccount {
    public String id, name, email, link, gender;
}
