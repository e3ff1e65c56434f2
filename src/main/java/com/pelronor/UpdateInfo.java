/*
 * Serializable holder for an item's display flags and text plus the fields of an update check,
 * reached through plain getters and setters. Some setters return this for chaining while others
 * return void, so a chain must end at a void setter such as setLocked: new
 * UpdateInfo().setTitle("t").setVisible(true).setLocked(true). The Boolean and Long setters turn
 * null into false or 0 instead of failing on unboxing.
 */
package com.pelronor;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
  /**
   * A fixed value keeps Java serialization from computing one from the class's shape, so adding
   * fields does not by itself stop older serialized objects from being read.
   */
  public static final long serialVersionUID = 1L;
  public UpdateMetadata metadata;
  public String key;
  public String name;
  public boolean enabled;
  public String summary;
  public boolean visible;
  public boolean selected;
  public boolean removable;
  public boolean locked;
  public boolean pinned;
  public boolean hidden;
  public String label;
  public String title;
  public long timestamp;
  public String icon;
  public String category;

  public void setMetadata(UpdateMetadata metadata)
  {
    this.metadata = metadata;
  }

  public UpdateMetadata getMetadata()
  {
    return this.metadata;
  }

  public UpdateInfo setTitle(String title)
  {
    this.title = title;
    return this;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getKey()
  {
    return this.key;
  }

  public UpdateInfo setName(String name)
  {
    this.name = name;
    return this;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public String getSummary()
  {
    return this.summary;
  }

  public String getName()
  {
    return this.name;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  public boolean isSelected()
  {
    return this.selected;
  }

  public boolean isRemovable()
  {
    return this.removable;
  }

  public boolean isLocked()
  {
    return this.locked;
  }

  public boolean isPinned()
  {
    return this.pinned;
  }

  public boolean isHidden()
  {
    return this.hidden;
  }

  /**
   * This reads the same enabled field as isEnabled, so the two always agree.
   */
  public boolean isEnabledState()
  {
    return this.enabled;
  }

  public String getLabel()
  {
    return this.label;
  }

  public UpdateInfo setVisible(boolean visible)
  {
    this.visible = visible;
    return this;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  public String getTitle()
  {
    return this.title;
  }

  public void setPinned(boolean pinned)
  {
    this.pinned = pinned;
  }

  /**
   * setEnabled returns this, so unlike setSelected or setPinned it can sit in the middle of a
   * chain.
   */
  public UpdateInfo setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    return this;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public UpdateInfo setLabel(String label)
  {
    this.label = label;
    return this;
  }

  public UpdateInfo setIcon(String icon)
  {
    this.icon = icon;
    return this;
  }

  public String getIcon()
  {
    return this.icon;
  }

  public UpdateInfo setCategory(String category)
  {
    this.category = category;
    return this;
  }

  public String getCategory()
  {
    return this.category;
  }

  public UpdateInfo setSummary(String summary)
  {
    this.summary = summary;
    return this;
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  public UpdateInfo setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
    return this;
  }

  public void setRemovable(boolean removable)
  {
    this.removable = removable;
  }

  // What UpdateResponseParser reads from an update server's reply.
  public boolean hasUpdate;
  /**
   * response, version, downloadUrl, message and md5 are stored as given, null included; only the
   * Boolean and Long setters normalize their input.
   */
  public String response;
  public String version;
  public String downloadUrl;
  public long targetSize;
  public String message;
  public boolean force;
  public String md5;

  public UpdateInfo setHasUpdate(Boolean hasUpdate)
  {
    // Boolean.TRUE.equals avoids unboxing, so setHasUpdate(null) stores false rather than throwing
    // NullPointerException.
    this.hasUpdate = Boolean.TRUE.equals(hasUpdate);
    return this;
  }

  public UpdateInfo setResponse(String response)
  {
    this.response = response;
    return this;
  }

  public UpdateInfo setVersion(String version)
  {
    this.version = version;
    return this;
  }

  public UpdateInfo setDownloadUrl(String downloadUrl)
  {
    this.downloadUrl = downloadUrl;
    return this;
  }

  public UpdateInfo setTargetSize(Long targetSize)
  {
    // Null becomes 0; otherwise the Long is unboxed, so setTargetSize(2048L) stores 2048.
    this.targetSize = targetSize == null ? 0 : targetSize;
    return this;
  }

  public UpdateInfo setMessage(String message)
  {
    this.message = message;
    return this;
  }

  public UpdateInfo setForce(Boolean force)
  {
    // Null is handled as in setHasUpdate: only an explicit TRUE sets force.
    this.force = Boolean.TRUE.equals(force);
    return this;
  }

  public UpdateInfo setMd5(String md5)
  {
    this.md5 = md5;
    return this;
  }
}
