// GXtest waiter: true once the page is loaded and no GeneXus request is pending.
return document.readyState === 'complete' && !(window.gx && window.gx.pendingRequests > 0);
