package com.adventnet.persistence;

/**
 * Stand-in for the persistence layer's exception.
 */
public class DataAccessException extends Exception{
}
