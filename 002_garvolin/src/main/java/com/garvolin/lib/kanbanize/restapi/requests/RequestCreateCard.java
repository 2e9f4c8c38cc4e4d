/*
 * Request body for creating a card: column, lane and owner ids, title, description and a list of
 * custom field id/value pairs, with Lombok's @ToString generating its string form.
 */
package com.garvolin.lib.kanbanize.restapi.requests;

import java.util.List;

import lombok.ToString;

@ToString
public class RequestCreateCard {
    public int column_id;
    public int lane_id;
    public int owner_user_id;
    public String title;
    public String description;
    public List<CustomField> custom_fields_to_add_or_update;


    public static class CustomField {
        public int field_id;
        public String value;


        public CustomField(int field_id, String value) {
            super();
            this.field_id = field_id;
            this.value = value;
        }
    }
}
