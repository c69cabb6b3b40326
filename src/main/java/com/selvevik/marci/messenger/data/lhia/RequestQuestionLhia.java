package com.selvevik.marci.messenger.data.lhia;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A question for LHIA, or an event when activity is set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@NoArgsConstructor
public class RequestQuestionLhia {
    private String question;
    private String activity;
    private String descripcion;
    private String usuario;
    private String idPlatform;
    private String platform;
}
