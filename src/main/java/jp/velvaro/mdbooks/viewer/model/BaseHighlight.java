/*
 * Highlight value object; Lombok builds accessors, a builder, toString and equals/hashCode from
 * every field, so two highlights are equal only when all eight fields match.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.Date;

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
public class BaseHighlight implements Highlight {

    /**
     * Same three locating fields as BaseBookmark and BasePageLocator.
     */
    public Long pageIndex;
    public String pageId;
    public String text;

    public Long format;
    public String id;
    public String color;
    public String memo;
    public Date createdDate;

}
