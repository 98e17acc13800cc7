/*
 * Page position value object with Lombok accessors, builder, toString and value equality.
 */
package jp.velvaro.mdbooks.viewer.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Keep and KeepClassMembers stop ProGuard from renaming or removing this class and its fields when
 * minifying.
 */
@Getter
@Setter
@Keep
@KeepClassMembers
@Builder
@ToString
@EqualsAndHashCode
public class BasePageLocator implements PageLocator {

    public Long pageIndex;
    public String pageId;
    public String text;

}
