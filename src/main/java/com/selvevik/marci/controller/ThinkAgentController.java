/*
 * Exposes POST /tsa/message, which takes a RequestMessageModel from the agent side, logs it, and
 * hands it to ThinkAgentService. The service builds the whole string response.
 */
package com.selvevik.marci.controller;

import com.selvevik.marci.data.tsa.RequestMessageModel;
import com.selvevik.marci.service.ThinkAgentService;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@AllArgsConstructor
@Data
@RequestMapping("/tsa")
@Slf4j
public class ThinkAgentController {

    private final ThinkAgentService agentService;

    @PostMapping("/message")
    public Mono<ResponseEntity<String>> sendMessageToTAS(@RequestBody RequestMessageModel requestMessageModel){
        log.info("MENSAJE ENTRANTE {}",requestMessageModel);
        // No checks or changes happen here; the service sends the message on to the messenger and
        // returns the status and body.
        return agentService.sendMessageToMessengerFromTSA(requestMessageModel);
    }


}
