/*
 * Supplies authorization values to its AuthInterceptor base and keeps three of them in step.
 * Pfresh is built from the cached subject credentials, Ptok from the stored refresh token, and the
 * auth header from the stored token. A TokenStore backed by AgentStore preferences loads all three
 * at construction and saves newly fetched tokens. refreshPtok runs ensurePfresh first and then
 * reuses a stored token or fetches a new one. Both methods lock on the class, so refreshes across
 * every instance run one at a time.
 */
package com.almeren.client.android;

import android.support.annotation.Nullable;

import java.io.IOException;

public class AuthTokenProvider extends AuthInterceptor  {

    private final static String logTag = AuthTokenProvider.class.getSimpleName();

    public interface TokenStore {
         String getCredentials();
         void setRefreshToken(String token);
         String getRefreshToken();
         void setToken(String token);
         String getToken();
  }

    private TokenStore tokenStore;

    AuthTokenProvider(final AgentStore agent, String userAgent) {
        super(null, userAgent, agent.getAuthority());
        // Reads and writes through AgentStore's cached values. It must be assigned before the
        // loadStoredTokens call below, which reads through it.
        tokenStore =  new TokenStore() {
            @Override
            public String getCredentials() {
                final String subjectKey = agent.getLastCachedSubjectKey();
                String rv = null;
                if (!isEmpty(subjectKey)) {
                    final String subjectAuth = agent.getLastCachedSubjectAuth();
                    if (!isEmpty(subjectAuth)) {
                        rv = subjectAuth;
                    } else {
                        final String subjectPassword = agent.getLastCachedSubjectPassword();
                        if (!isEmpty(subjectPassword)) {
                            rv = AuthHeaders.basicAuth(subjectKey, subjectPassword);
                        }
                    }
                }
                return rv;
            }

            @Override
            public void setRefreshToken(final String token) {
                agent.setLastCachedRefreshToken(token);
            }

            @Override
            public String getRefreshToken() {
                return agent.getLastCachedRefreshToken();
            }

            @Override
            public void setToken(final String token) {
                agent.setLastCachedToken(token);
            }

            @Override
            public String getToken() {
                return agent.getLastCachedToken();
            }
        };
        loadStoredTokens();
    }

    AuthTokenProvider(AgentStore agent){
       this(agent, agent.getUserAgent());
    }

    /**
     * Re-reads the three values from the store. A missing refresh token or access token sets the
     * matching value to null.
     */
    public void loadStoredTokens() {
        setPfresh(tokenStore.getCredentials());
        setPtok(tokenStore.getRefreshToken() != null ?
                AuthHeaders.freshAuth(tokenStore.getRefreshToken()) : null);
        setAuthHeader(tokenStore.getToken() != null ?
                AuthHeaders.tokenAuth(tokenStore.getToken()) : null);
    }

    /**
     * True when Ptok is set; that value comes from the stored refresh token, via loadStoredTokens
     * or ensurePfresh.
     */
    public boolean hasAccessToken() {
        return getPtok() != null;
    }

    @Override
    protected void ensurePfresh() throws IOException {
        synchronized (AuthTokenProvider.class) {
            // Acts only when Ptok is missing and credentials exist. The stored refresh token is
            // reused only if Pfresh still equals the cached credentials; otherwise fetchPfresh is
            // called. A non-null result is saved only while the stored credentials still equal
            // Pfresh, so a token fetched for replaced credentials is not kept.
            if (getPtok() == null && getPfresh() != null) {
                final String refreshToken = tokenStore.getRefreshToken();
                if (refreshToken != null && getPfresh().equals(tokenStore.getCredentials())) {
                    /* found refresh token in shared preferences, use it */
                    AgentLog.verbose(logTag, "Found refresh token in shared preferences. Using it.");
                    setPtok(AuthHeaders.freshAuth(refreshToken));
                } else {
                    final String pfresh = fetchPfresh();
                    if (pfresh != null) {
                        AgentLog.verbose(logTag, "Successfully retrieved PFRESH");
                        if (hasMatchingStoredRefreshToken()) {
                            tokenStore.setRefreshToken(pfresh);
                        }
                    } else {
                        AgentLog.error(logTag, "Failed to retrieve PFRESH");
                    }
                }
            }
        }
    }

    @Override
    protected boolean refreshPtok(boolean force) throws IOException {
        boolean success = false;
        synchronized (AuthTokenProvider.class) {
            // When an auth header exists and force is false, nothing happens and false is
            // returned. Otherwise success needs a Ptok, plus either a reused stored token or a
            // non-null fetchPtok result.
            if (getAuthHeader() == null || force) {
                ensurePfresh();
                if (getPtok() != null) {
                    success = true;
                    final String token = tokenStore.getToken();
                    // Reuses the stored token only if it is not already the current header and the
                    // stored refresh token is the one Ptok was built from.
                    if (token != null && !credentialsMatch(token, getAuthHeader()) && tokenStore.getRefreshToken() != null
                            && getPtok().equals(AuthHeaders.freshAuth(tokenStore.getRefreshToken()))) {
                        /* stored token belongs to the current refresh token, reuse it */
                        AgentLog.verbose(logTag, "Found PTOK token in shared preferences. Using it.");
                        setAuthHeader(AuthHeaders.tokenAuth(token));
                    } else {
                        final String freshPtok = fetchPtok();
                        if (freshPtok != null) {
                            AgentLog.verbose(logTag, "Successfully refreshed PTOK");
                            if (hasMatchingStoredAccessToken()) {
                                tokenStore.setToken(freshPtok);
                            }
                        } else {
                            AgentLog.error(logTag, "Failed to refresh PTOK");
                            success = false;
                        }
                    }
                } else {
                    AgentLog.verbose(logTag, "No refresh auth available to retrieve PTOK");
                }
            }
            return success;
        }
    }

    /**
     * Both null counts as a match and one null as a mismatch. Otherwise the token is wrapped with
     * tokenAuth and then compared to the header.
     */
    private boolean credentialsMatch(final @Nullable String pToken, final @Nullable String authHeader) {
        if (pToken == null && authHeader == null) {
            return true;
        } else if (pToken != null && authHeader != null) {
            return AuthHeaders.tokenAuth(pToken).equals(authHeader);
        } else {
            return false;
        }
    }

    /**
     * A fetched token is persisted only if Ptok still equals the header form of the stored refresh
     * token.
     */
    private boolean hasMatchingStoredAccessToken() {
        if (getPtok() != null) {
            final String refreshToken = tokenStore.getRefreshToken();

            if (refreshToken != null) {
                return getPtok().equals(AuthHeaders.freshAuth(refreshToken));
            }
        }
        return false;
    }

    private boolean hasMatchingStoredRefreshToken() {
        if (getPfresh() != null) {
            final String credentials = tokenStore.getCredentials();

            if (credentials != null) {
                return getPfresh().equals(credentials);
            }
        }
        return false;
    }

}
