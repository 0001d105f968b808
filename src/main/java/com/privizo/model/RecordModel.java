/*
 * Empty serializable base of EcgRecordModel, SlpRecordModel and SlpRecordInfo, letting them be
 * handled as one type.
 */
package com.privizo.model;

import java.io.Serializable;

public class RecordModel implements Serializable {
}
