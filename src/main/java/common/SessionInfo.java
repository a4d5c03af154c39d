/*
 * Immutable session number. Equality and hashing use only the id, so two instances with the same
 * id act as the same map key.
 */
package common;

/**
 * 会话编号
 */
public class SessionInfo {
    private final long id;

    public SessionInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionInfo && ((SessionInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, giving the same result as Long.hashCode(id).
        return (int) (id ^ (id >>> 32));
    }
}
