/*
 * Plain bean that the DynamoDB mapper fills and saves through its getter/setter pairs. Each public
 * field is the one its accessors read and write, so a direct field write is what the next save
 * sends. Only purchaseToken is marked as the hash key, so the token alone picks the row.
 */
package com.jaldetor.model.beans;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * One row of the "CameraScanner" table: a purchase (or the "specialinfo" config row) keyed by its
 * purchase token. The mapper names each attribute after its getter ("ocrtimes", "lastUpdateTime",
 * "periodTime", ...), the names the update requests write. Times are "yyyyMMddHHmmssSSS" UTC text.
 */
@DynamoDBTable(tableName = "CameraScanner")
public class PurchaseInfo {

    /**
     * Hash key; it must be set before the mapper can save this object or load a row by key.
     */
    public String purchaseToken;
    public String subscriptionId;
    /**
     * Time text in the fixed-width format; because every value has the same width, comparing two
     * of them as strings orders them in time.
     */
    public String subscribeAt;
    /**
     * Same fixed-width time text, so it can be compared with subscribeAt or lastUpdateTime as a
     * string.
     */
    public String dueDate;
    public int isRelease;
    public int isRenewing;
    public String lastUpdateTime;
    /**
     * A new object starts at 0 here, and at false or null for the other fields, as Java defaults.
     */
    public int ocrtimes;
    public String periodTime;
    public boolean havetrial;
    public boolean islifetime;

    /**
     * The key annotation sits on the getter, where the mapper reads annotations; the explicit
     * attribute name matches the field name.
     */
    @DynamoDBHashKey(attributeName = "purchaseToken")
    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscribeAt() {
        return subscribeAt;
    }

    public void setSubscribeAt(String subscribeAt) {
        this.subscribeAt = subscribeAt;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public int getIsRelease() {
        return isRelease;
    }

    public void setIsRelease(int isRelease) {
        this.isRelease = isRelease;
    }

    public int getIsRenewing() {
        return isRenewing;
    }

    public void setIsRenewing(int isRenewing) {
        this.isRenewing = isRenewing;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getOcrtimes() {
        return ocrtimes;
    }

    public void setOcrtimes(int ocrtimes) {
        this.ocrtimes = ocrtimes;
    }

    public String getPeriodTime() {
        return periodTime;
    }

    public void setPeriodTime(String periodTime) {
        this.periodTime = periodTime;
    }

    public boolean isHavetrial() {
        return havetrial;
    }

    public void setHavetrial(boolean havetrial) {
        this.havetrial = havetrial;
    }

    public boolean isIslifetime() {
        return islifetime;
    }

    public void setIslifetime(boolean islifetime) {
        this.islifetime = islifetime;
    }
}
