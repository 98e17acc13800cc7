/*
 * Bookmark value object; Lombok generates accessors, a builder, toString and equals/hashCode over
 * all three fields.
 */
package jp.velvaro.mdbooks.viewer.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Getter
@Setter
@Keep
@KeepClassMembers
@Builder
@ToString
@EqualsAndHashCode
public class BaseBookmark implements Bookmark {

    /**
     * Boxed Long, so it stays null unless set.
     */
    public Long pageIndex;
    public String pageId;
    public String text;

}
