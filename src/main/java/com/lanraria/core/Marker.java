/*
 * Empty package-private interface that declares no members.
 */
package com.lanraria.core;

interface Marker 
{	
}
