package com.biz.dataManagement;

import java.io.Serializable;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * One element of a module level (a getLevel row, md_*), or an element the admin composer adds.
 * The parsers use two setter vocabularies for the same fields (setHead / setHeader, setDesc /
 * setDescription, setLoc / setLocation, setLevelImages / setLevelImage, setPhotos /
 * setPhotosCount, setAlbums / setAlbumsCount); setType(int) and setElement(int) both set the
 * element id, setIconPath and setImageUrl the image URL. The getters read the fields under the
 * names the screens use: id is the row id, title and name the head, subtitle the employee name,
 * status and kind the md_type, view type the next view, url the link, sku the item sku, level the
 * level number, position the index, extras the level images. Text fields start empty.
 * The home screen's cards (mod 0: service, class, product, coupon, points-shop deal) read the
 * generic columns: sub type is the element id (md_element), the action text the head, the
 * duration text md_info1 ("days:hours:minutes"), the employee id md_int1, a class date's start
 * (also language) and end (also schedule id) md_int1 / md_int2 (epoch seconds) and its places
 * left (stock) md_int3, the caption (the meeting's type) the row id, the item id the parent (the
 * class date or the product the card opens). A product of the grid stands for the level below it
 * under its row: its category id is that level, its type id the row id.
 * No caller sets the values behind the other getters without a setter (availability, file /
 * stream url, version, payload, extra data, like id, flag, to-ship, coupon type, filter id,
 * featured, items), so they return their defaults.
 */
public class ModuleItem implements Serializable {

    private int rowId;
    private int bizId;
    private int modId;
    private int levelNo;
    private int parent;
    private int index;
    private String icon = "";
    private String imageUrl = "";
    private String head = "";
    private String desc = "";
    private String loc = "";
    private String date = "";
    private String info = "";
    private String info1 = "";
    private String info2 = "";
    private String info3 = "";
    private String info4 = "";
    private String info5 = "";
    private String country = "";
    private String score = "";
    private String price = "0";
    private String count = "0";
    private String nextView = "";
    private String type = "";
    private int elementId;
    private int bool1;
    private int bool2;
    private String link = "";
    private int albums;
    private int photos;
    private int folders;
    private int videos;
    private String originalPrice = "";
    private String currency = "";
    private int variationsCount;
    private int content;
    private String reviewScore = "";
    private boolean inSub;
    private boolean visibleElement;
    private int itemType;
    private String itemSku = "";
    private String externalType = "";
    private int externalId;
    private int externalSubId;
    private int int1;
    private int int2;
    private int int3;
    private String employeeName = "";
    private String employeePic = "";
    private String meetingName = "";
    private String bookedCount = "0";
    private String purchased = "0";
    private int remaining;
    private ArrayList<ValueObject> attributeValues = new ArrayList<>();
    private String availability = "";
    private String durationText = "0:0:0";
    private String filterId = "";
    private String fileUrl = "";
    private String streamUrl = "";
    private String version = "";
    private String payload = "";
    private String extraData = "";
    private String extra = "";
    private String likeId = "";
    private String couponType = "";
    private String flag;
    private int toShip;
    private boolean featured;
    private ArrayList<Article> items = new ArrayList<>();

    /** JSONObject is not Serializable, so the level images are dropped when the item is serialized. */
    private transient JSONObject levelImg = new JSONObject();
    private String label;

    public int getRowId() {
        return rowId;
    }

    public int getId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getBizId() {
        return bizId;
    }

    public void setBizId(int bizId) {
        this.bizId = bizId;
    }

    public int getModId() {
        return modId;
    }

    public void setModId(int modId) {
        this.modId = modId;
    }

    public int getLevelNo() {
        return levelNo;
    }

    public int getLevel() {
        return levelNo;
    }

    public void setLevelNo(int levelNo) {
        this.levelNo = levelNo;
    }

    public int getParentId() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public int getPosition() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIconPath(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getHead() {
        return head;
    }

    public String getTitle() {
        return head;
    }

    public String getName() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public void setHeader(String head) {
        this.head = head;
    }

    public String getDesc() {
        return desc;
    }

    public String getDescription() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    public String getAltInfo() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public void setLocation(String loc) {
        this.loc = loc;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInfo() {
        return info;
    }

    public String getNote() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo1() {
        return info1;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public String getInfo2() {
        return info2;
    }

    public void setInfo2(String info2) {
        this.info2 = info2;
    }

    public String getInfo3() {
        return info3;
    }

    public void setInfo3(String info3) {
        this.info3 = info3;
    }

    public String getInfo4() {
        return info4;
    }

    public void setInfo4(String info4) {
        this.info4 = info4;
    }

    public String getInfo5() {
        return info5;
    }

    public void setInfo5(String info5) {
        this.info5 = info5;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getViewType() {
        return nextView;
    }

    public void setNextView(String nextView) {
        this.nextView = nextView;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return type;
    }

    public String getKind() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getElementId() {
        return elementId;
    }

    public void setElement(int elementId) {
        this.elementId = elementId;
    }

    public void setBool1(int bool1) {
        this.bool1 = bool1;
    }

    public void setBool2(int bool2) {
        this.bool2 = bool2;
    }

    public String getUrl() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setAlbums(int albums) {
        this.albums = albums;
    }

    public void setAlbumsCount(int albums) {
        this.albums = albums;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public void setPhotosCount(int photos) {
        this.photos = photos;
    }

    public void setFolders(int folders) {
        this.folders = folders;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getOldPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setVariationsCount(int variationsCount) {
        this.variationsCount = variationsCount;
    }

    public int getContent() {
        return content;
    }

    public void setContent(int content) {
        this.content = content;
    }

    public void setReviewScore(String reviewScore) {
        this.reviewScore = reviewScore;
    }

    public void setInSub(boolean inSub) {
        this.inSub = inSub;
    }

    public boolean isInSub() {
        return inSub;
    }

    public void setVisibleElement(boolean visibleElement) {
        this.visibleElement = visibleElement;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getSku() {
        return itemSku;
    }

    public void setItemSku(String itemSku) {
        this.itemSku = itemSku;
    }

    public void setExternalType(String externalType) {
        this.externalType = externalType;
    }

    public void setExternalId(int externalId) {
        this.externalId = externalId;
    }

    public void setExternalSubId(int externalSubId) {
        this.externalSubId = externalSubId;
    }

    public void setInt1(int int1) {
        this.int1 = int1;
    }

    public void setInt2(int int2) {
        this.int2 = int2;
    }

    public void setInt3(int int3) {
        this.int3 = int3;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getEmpName() {
        return employeeName;
    }

    public String getSubtitle() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeePic() {
        return employeePic;
    }

    public void setEmployeePic(String employeePic) {
        this.employeePic = employeePic;
    }

    public String getMeetingName() {
        return meetingName;
    }

    public void setMeetingName(String meetingName) {
        this.meetingName = meetingName;
    }

    public String getBookedCount() {
        return bookedCount;
    }

    public void setBookedCount(String bookedCount) {
        this.bookedCount = bookedCount;
    }

    public int getPlacesLeft() {
        return int3;
    }

    public void setPlacesLeft(int placesLeft) {
        this.int3 = placesLeft;
    }

    public String getPurchased() {
        return purchased;
    }

    public void setPurchased(String purchased) {
        this.purchased = purchased;
    }

    public int getRemaining() {
        return remaining;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public ArrayList<ValueObject> getAttributeValues() {
        return attributeValues;
    }

    public String getActionText() {
        return head;
    }

    public String getAvailability() {
        return availability;
    }

    public String getDurationText() {
        return info1.isEmpty() ? durationText : info1;
    }

    public int getStartTime() {
        return int1;
    }

    public int getEndTime() {
        return int2;
    }

    public int getStock() {
        return int3;
    }

    public int getSubType() {
        return elementId;
    }

    public int getScheduleId() {
        return int2;
    }

    public int getEmployeeId() {
        return int1;
    }

    public int getEmpId() {
        return int1;
    }

    public int getItemId() {
        return parent;
    }

    public int getCategoryId() {
        return levelNo + 1;
    }

    public int getTypeId() {
        return rowId;
    }

    public String getFilterId() {
        return filterId;
    }

    public String getCaption() {
        return String.valueOf(rowId);
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getLanguage() {
        return String.valueOf(int1);
    }

    public String getVersion() {
        return version;
    }

    public String getPayload() {
        return payload;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getExtra() {
        return extra;
    }

    public String getLikeId() {
        return likeId;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getFlag() {
        return flag;
    }

    public int getToShip() {
        return toShip;
    }

    public boolean isFeatured() {
        return featured;
    }

    public ArrayList<Article> getItems() {
        return items;
    }

    public void setType(int elementId) {
        this.elementId = elementId;
    }

    public void setCount(int count) {
        this.count = String.valueOf(count);
    }

    public void setRecordId(int recordId) {
        this.rowId = recordId;
    }

    public JSONObject getLevelImg() {
        return levelImg;
    }

    public JSONObject getExtras() {
        return levelImg;
    }

    public void setLevelImage(JSONObject levelImg) {
        this.levelImg = levelImg;
    }

    public void setLevelImages(JSONObject levelImg) {
        this.levelImg = levelImg;
    }

    /** The label the composer gives a new element; level rows have none and use their head. */
    public String getLabel() {
        return label != null ? label : head;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Prepares an element the composer has just created: its md_type is its label (for example
     * "Paragraph"), and the level images start as an empty object.
     */
    public void initialize() {
        if (type.isEmpty() && label != null) type = label;
        if (levelImg == null) levelImg = new JSONObject();
    }
}
