/*
 * Holds one offer's id, type, label, description, price and availability and free flags, and
 * compares offers by value.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer {

	public String id = null;
	public String type =  null;
	public String label = null;
	public String description = null;
	public String price = null;
	public boolean isAvailable = false;
	public boolean isFree = false;
	
    @Override
    public String toString() {
        // Prints every field except type.
        return MoreObjects.toStringHelper(this)
        		.add("id", id)
        		.add("label", label)
        		.add("description", description)
        		.add("isAvailable", isAvailable)
        		.add("isFree", isFree)
        		.add("price", price)
        		.toString();
    }
    
    /**
     * Two offers are equal when id, label, description, price and both flags all match, with null
     * matching only null; type is not compared, so offers that differ only in type count as equal.
     */
    @Override
    public boolean equals(Object object) {
    	boolean isEqual = false;
    	if (object instanceof Offer) {
    		Offer that = (Offer)object;
    		isEqual = (Objects.equal(this.id, that.id) &&
    				Objects.equal(this.label, that.label) &&
    				Objects.equal(this.description, that.description) &&
    				Objects.equal(this.isAvailable, that.isAvailable) &&
    				Objects.equal(this.isFree, that.isFree) &&
    				Objects.equal(this.price, that.price));
    	}
    	
    	return isEqual;
    }
    
    @Override
    public int hashCode() {
    	// Hashes the same six fields that equals compares, so equal offers always share a hash
    	// code and behave correctly as keys in hash sets or maps.
    	return Objects.hashCode(
                this.id,
                this.label,
                this.description,
                this.isAvailable,
                this.isFree,
                this.price);
    }
}
