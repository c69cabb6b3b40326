/*
 * A MongoDB document holding only an id, in the collection Spring derives from the class name.
 */
package com.selvevik.marci.Documents;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
@Data
public class ResponseModel {

  @Id
  private String id;
}
