package org.obbedor.rhpam.quarkus.domain.models;

import java.util.Date;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Status of one process of a domain, kept in DomainProcessInfo.stageFlags under the process id.
 */
@Embeddable
@Getter
@Setter
@ToString
public class StageFlag {

    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    private String info;

    @Enumerated(EnumType.STRING)
    private DomainProcessInfo.ProcessStatus status;
}
