/*
 * Carries one historical sample (value, quality, timestamp, data type) together with the integer
 * id of the tag it belongs to, building on BasicHistoricalValue. The value type is kept in the
 * base class's flags field, so getValueType and setValueType read and write those flags. Equality
 * and ordering add the tag id to what the base class compares, and toTagValue turns the sample
 * into a QualifiedValue without the id.
 */
package com.garvozo.gateway.tags.history.util;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.IdentifiedHistoricalValue;

import java.util.Date;

public class RawTagValue extends BasicHistoricalValue implements IdentifiedHistoricalValue<Integer> {

	private int tagID;

	public RawTagValue() {

	}

	public RawTagValue(RawTagValue copy) {
		super(copy);
		tagID = copy.getTagID();
	}

	/**
	 * Copies every field of copy through the copy constructor, then overwrites only the timestamp
	 * and the flags.
	 */
	public RawTagValue(RawTagValue copy, long newTime, int newTypeFlag) {
		this(copy);
		this.setTimestamp(newTime);
		this.setValueType(newTypeFlag);
	}

	public RawTagValue(int tagID, Object val, QualityCode quality, long timestamp, DataTypeClass type) {
		this.tagID = tagID;
		this.setValue(val);
		this.setQuality(quality);
		this.setTimestamp(timestamp);
		this.setDataType(type);
	}

	@Override
	public Integer getTagID() {
		return tagID;
	}

	public void setTagID(int tagID) {
		this.tagID = tagID;
	}

	public int getValueType() {
		return getFlags();
	}

	public void setValueType(int valueType) {
		this.setFlags(valueType);
	}

	/**
	 * Mixes quality, tag id, timestamp and value with the usual 31 multiplier; flags and data type
	 * do not enter the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getQuality() == null) ? 0 : getQuality().hashCode());
		result = prime * result + tagID;
		result = prime * result + Long.valueOf(getTimestamp()).hashCode();
		result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj) == false)
			return false;

		if (obj instanceof RawTagValue) {
			return this.tagID == ((RawTagValue) obj).getTagID();
		}

		return false;
	}

	@Override
	public int compareTo(HistoricalValue o) {
		// Orders first by timestamp; a tie falls back to equals and then to tag id, so on equal
		// timestamps o must be a RawTagValue or the cast throws.
		int d = Long.compare(this.getTimestamp(), o.getTimestamp());
		if (d == 0) {
			//same timestamp: equal values compare as 0, otherwise order by tag id
			return this.equals(o) ? 0 : Integer.compare(tagID, ((RawTagValue) o).tagID);
		}
		return d;
	}

	@Override
	public String toString() {
		return String.format("%d@[%s, %s, %s (%s),%s]",tagID, this.getValue(),this.getQuality(),
		                     new Date(this.getTimestamp()),getTimestamp(),getFlags());
	}

	public QualifiedValue toTagValue() {
		return new BasicQualifiedValue(this.getValue(),this.getQuality(), new Date(getTimestamp()));
	}


}
