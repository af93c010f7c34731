package com.cysavik.database1;

/**
 * Entity SOCKET_INFO: the chat socket host of one chat, as REST getDomainName returns it
 * ({"domain_name": "host[:port]"}). The key is the chat id.
 */
public class SocketInfo {

    private Long id;
    private String domain_name;

    public SocketInfo() {
    }

    public SocketInfo(Long id) {
        this.id = id;
    }

    public SocketInfo(Long id, String domain_name) {
        this.id = id;
        this.domain_name = domain_name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }
}
