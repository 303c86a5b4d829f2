package com.aspose.cells;

public class Worksheet
{
}
