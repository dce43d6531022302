/*
 * Inherits all behavior from NaoServiceManager, adding and overriding nothing.
 */
package com.telmeno.naologger.service;

import com.telmeno.naosdk.managers.NaoServiceManager;

public class MyNaoService extends NaoServiceManager
{
}
